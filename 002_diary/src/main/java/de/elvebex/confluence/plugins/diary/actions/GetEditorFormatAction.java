/*
 * Fetches one diary entry from a given version of a content entity and returns it in editor format
 * so it can be edited. Only the requested version is loaded, because nothing is saved. Edit rights
 * are checked on that same version before parsing. If the diary is missing, an exception is thrown
 * instead of returning content.
 */
package de.elvebex.confluence.plugins.diary.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;
import de.elvebex.confluence.plugins.diary.util.ContentEntityUtils;
import de.elvebex.confluence.plugins.diary.util.Permissions;
import de.elvebex.confluence.plugins.diary.xml.XmlDiaryMacro;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import java.util.Optional;

public class GetEditorFormatAction {

    /**
     * Arguments are macroId, contentType, contentEntityId and version; for example, "abc", "page",
     * 42 and 3 give "Diary with id abc not found in page with id 42 and version 3.".
     */
    private final static String DIARY_NOT_FOUND_MSG = "Diary with id %s not found in %s with id %d and version %d.";

    private final long contentEntityId;
    private final int entryId;
    private final int version;
    private final String macroId;
    private final String contentType;
    private final FormatConverter formatConverter;

    public GetEditorFormatAction(long contentEntityId,
                                 int entryId,
                                 int version,
                                 String macroId,
                                 String contentType,
                                 FormatConverter formatConverter) {
        this.contentEntityId = contentEntityId;
        this.entryId = entryId;
        this.version = version;
        this.macroId = macroId;
        this.formatConverter = formatConverter;
        this.contentType = contentType;
    }

    public String execute() throws ExceptionWithoutStacktrace {

        // get Confluence data
        ContentEntityObject contentEntity = ContentEntityUtils.getContentEntityOrThrow(contentEntityId, contentType, version);

        // Unlike the edit and delete actions, rights are checked on the requested version object,
        // since no current version is loaded here.
        Permissions.throwIfCurrentUserCanNotEdit(contentEntity);

        // parse content
        XmlParser xmlParser = new XmlParser(contentEntity.getBodyAsString());
        Optional<XmlDiaryMacro> maybeDiary = xmlParser.getDiaryById(macroId);

        if (maybeDiary.isPresent()) {

            XmlDiaryMacro diary = maybeDiary.get();
            // Reads the entry as stored, in storage format, from the requested version's body.
            String content = diary.getEntryContent(entryId);

            // Uses the page context of the same version the entry was read from.
            return formatConverter.convertToEditorFormat(content, contentEntity.toPageContext());
        } else {
            throw new ExceptionWithoutStacktrace(String.format(DIARY_NOT_FOUND_MSG, macroId, contentType, contentEntityId, version));
        }
    }
}
