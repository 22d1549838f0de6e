/*
 * Replaces the content of one diary entry, resolving the diary in the version the client edited
 * and saving against the current version. execute loads both versions and checks edit rights on
 * the current one. It converts the submitted editor content to storage XML and then to view HTML,
 * and writes the XML into the entry. The rewritten body is saved through
 * saveOrMergeEditedContentEntity. An EditEntryActionResult carries the stored XML, the rendered
 * HTML, the merge flag and the version read after saving.
 */
package de.elvebex.confluence.plugins.diary.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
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

    private final static String I18N_EDITED_DIARY_ENTRY = "de.elvebex.diary.version-comment.edited-entry";
    private final static String DIARY_NOT_FOUND_MSG = "Diary with id %s not found in version %d of page %d";
    private final static String MERGE_ERROR_MSG = "<p>This page was edited while you were editing your entry. " +
            "The page was edited in such a way that your Diary was unable to merge the edited entry into the " +
            "new version of the page.</p>" +
            "<p>Please <a href=\"\" class=\"page-reloader\">reload the page</a> and try editing the entry again.</p>";

    private final int version;
    private final int entryId;
    /**
     * Id of the content entity, in the same role as contentId in DeleteEntryAction.
     */
    private final long id;
    /**
     * Entry text as submitted by the client; it is converted before storing and used unconverted
     * for the version comment preview.
     */
    private final String content;
    private final String macroId;
    private final String contentType;
    private final FormatConverter formatConverter;
    private final I18nResolver i18nResolver;

    public EditEntryAction(int version,
                           int entryId,
                           long id,
                           String content,
                           String macroId,
                           String contentType,
                           FormatConverter formatConverter,
                           I18nResolver i18nResolver) {
        this.version = version;
        this.entryId = entryId;
        this.id = id;
        this.content = content;
        this.macroId = macroId;
        this.contentType = contentType;
        this.formatConverter = formatConverter;
        this.i18nResolver = i18nResolver;
    }


    public EditEntryActionResult execute() throws ExceptionWithoutStacktrace, XhtmlException {

        // find content we want to edit
        ContentEntityObject inCurrentVersion = ContentEntityUtils.getContentEntityOrThrow(id, contentType);
        // The requested version locates the diary and entry; the current version is the save
        // target and the object whose rights are checked.
        ContentEntityObject inRequestedVersion = ContentEntityUtils.getContentEntityOrThrow(id, contentType, version);

        Permissions.throwIfCurrentUserCanNotEdit(inCurrentVersion);

        // parse content we want to edit
        XmlParser xmlParser = new XmlParser(inRequestedVersion.getBodyAsString());
        Optional<XmlDiaryMacro> maybeDiary = xmlParser.getDiaryById(macroId);

        if(maybeDiary.isPresent()) {
            XmlDiaryMacro diary = maybeDiary.get();
            // View HTML is rendered from the storage XML rather than from the raw input, so the
            // returned HTML matches what is stored; both conversions use the requested version's
            // page context.
            String xml = formatConverter.convertToStorageFormat(content, inRequestedVersion.toPageContext());
            String renderedHtml = formatConverter.convertToViewFormat(xml, inRequestedVersion.toPageContext());

            // Must run before xmlParser.toString() below, which serialises the body that gets
            // saved.
            diary.setEntryContent(entryId, xml);

            // The preview is built from the raw input content, while SaveNewEntryAction builds it
            // from rendered HTML.
            String versionComment = i18nResolver.getText(I18N_EDITED_DIARY_ENTRY, EntryPreview.getEntryPreview(content));

            boolean wasMerged = ContentEntityUtils.saveOrMergeEditedContentEntity(
                    inCurrentVersion,
                    inRequestedVersion,
                    xmlParser.toString(),
                    versionComment,
                    MERGE_ERROR_MSG);

            // getVersion is read after the save call, so any version change that call makes to
            // inCurrentVersion is what the client receives.
            return new EditEntryActionResult(xml, renderedHtml, wasMerged, inCurrentVersion.getVersion());
        } else {
            // Arguments are macroId, version and id, in the order the message expects.
            throw new ExceptionWithoutStacktrace(String.format(DIARY_NOT_FOUND_MSG, macroId, version, id));
        }

    }

}
