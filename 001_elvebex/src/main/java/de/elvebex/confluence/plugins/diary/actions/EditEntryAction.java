/*
 * Replaces the content of one diary entry in a given page version and saves it, merging with the
 * current version if the page changed since then. The submitted content is converted twice: to
 * storage XML, which is written into the entry, and to view HTML, which is returned. The result
 * also carries the merge flag and the current version number.
 */
package de.elvebex.confluence.plugins.diary.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;
import de.elvebex.confluence.plugins.diary.util.ContentEntityUtils;
import de.elvebex.confluence.plugins.diary.util.EntryPreview;
import de.elvebex.confluence.plugins.diary.util.Permissions;
import de.elvebex.confluence.plugins.diary.xml.XmlDiaryMacro;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import java.util.Optional;

public class EditEntryAction {

    private static final String I18N_EDITED_DIARY_ENTRY = "de.elvebex.diary.version-comment.edited-entry";

    private static final String DIARY_NOT_FOUND_MSG = "Diary with id %s not found in version %d of page %d";
    private static final String MERGE_ERROR_MSG = "<p>This page was edited while you were editing your entry. " +
        "The page was edited in such a way that your Diary was unable to merge the edited entry into the " +
        "new version of the page.</p><p>Please <a href=\"\" class=\"page-reloader\">reload the page</a> and " +
        "try editing the entry again.</p>";

    private final int version;
    private final int entryId;
    /**
     * Id of the page or other content entity, the same value the other actions call contentId.
     */
    private final long id;
    private final String content;
    private final String macroId;
    private final String contentType;
    private final FormatConverter formatConverter;
    private final I18nResolver i18nResolver;

    public EditEntryAction(int version, int entryId, long id, String content, String macroId, String contentType,
            FormatConverter formatConverter, I18nResolver i18nResolver) {
        this.version = version;
        this.entryId = entryId;
        this.id = id;
        this.content = content;
        this.macroId = macroId;
        this.contentType = contentType;
        this.formatConverter = formatConverter;
        this.i18nResolver = i18nResolver;
    }

    public EditEntryActionResult execute() throws Exception {
        ContentEntityObject inCurrentVersion = ContentEntityUtils.getContentEntityOrThrow(this.id, this.contentType);
        ContentEntityObject inRequestedVersion = ContentEntityUtils.getContentEntityOrThrow(this.id, this.contentType, this.version);
        // Permission is checked against the current version, not the requested one the edit is
        // based on.
        Permissions.throwIfCurrentUserCanNotEdit(inCurrentVersion);
        XmlParser xmlParser = new XmlParser(inRequestedVersion.getBodyAsString());
        Optional<XmlDiaryMacro> maybeDiary = xmlParser.getDiaryById(macroId);
        if (maybeDiary.isPresent()) {
            XmlDiaryMacro diary = maybeDiary.get();
            // Both conversions take the raw submitted content and the requested version's page
            // context, so the returned HTML is not rendered from the stored XML.
            String xml = formatConverter.convertToStorageFormat(this.content, inRequestedVersion.toPageContext());
            String renderedHtml = formatConverter.convertToViewFormat(this.content, inRequestedVersion.toPageContext());
            diary.setEntryContent(this.entryId, xml);
            // The preview is built from the raw submitted content rather than from the converted
            // XML.
            String versionComment = i18nResolver.getText(I18N_EDITED_DIARY_ENTRY, EntryPreview.getEntryPreview(this.content));
            boolean wasMerged = ContentEntityUtils.saveOrMergeEditedContentEntity(inCurrentVersion, inRequestedVersion, xmlParser.toString(), versionComment, MERGE_ERROR_MSG);
            // getVersion is read after the save call, so it reflects whatever that call left on
            // the current entity.
            EditEntryActionResult result = new EditEntryActionResult(xml, renderedHtml, wasMerged, inCurrentVersion.getVersion());
            return result;
        }
        // The message names the macro id, requested version and content id, for example "Diary
        // with id abc not found in version 3 of page 42".
        String message = String.format(DIARY_NOT_FOUND_MSG, this.macroId, this.version, this.id);
        throw new ExceptionWithoutStacktrace(message);
    }

}
