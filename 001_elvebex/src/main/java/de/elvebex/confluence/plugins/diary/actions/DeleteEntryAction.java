/*
 * Removes one entry from a diary macro in a given page version and saves the result as a new
 * version, merging against the current page when it has moved on. The body is parsed from the
 * version the client last saw and the deletion is applied to that tree. ContentEntityUtils then
 * reconciles it with the current version and uses MERGE_ERROR_MSG when that fails.
 */
package de.elvebex.confluence.plugins.diary.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;
import de.elvebex.confluence.plugins.diary.util.ContentEntityUtils;
import de.elvebex.confluence.plugins.diary.util.EntryPreview;
import de.elvebex.confluence.plugins.diary.util.Permissions;
import de.elvebex.confluence.plugins.diary.xml.XmlDiaryMacro;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import java.util.Optional;

public class DeleteEntryAction {

    /**
     * This i18n key for the version comment takes a preview of the deleted entry as its argument.
     */
    private static final String I18N_DELETED_DIARY_ENTRY = "de.elvebex.diary.version-comment.deleted-entry";
    private static final String DIARY_NOT_FOUND_MSG = "Diary with id %s not found in version %d of page %d";
    private static final String MERGE_ERROR_MSG = "<p>This page was edited while trying to delete your entry. " +
        "It was edited in such a way that your Diary was unable to merge the deletion of your entry into the " +
        "new version of the page.</p><p>Please <a href=\"\" class=\"page-reloader\">reload the page</a> and " +
        "try deleting the entry again.</p>";

    private final int version;
    private final int entryId;
    private final long contentId;
    private final String macroId;
    private final String contentType;
    private final I18nResolver i18nResolver;

    public DeleteEntryAction(int version, int entryId, long contentId, String macroId, String contentType,
        I18nResolver i18nResolver) {
        this.version = version;
        this.entryId = entryId;
        this.contentId = contentId;
        this.macroId = macroId;
        this.contentType = contentType;
        this.i18nResolver = i18nResolver;
    }

    public boolean execute() throws Exception {
        // Both the current and the requested version are loaded. The edit applies to the requested
        // one, while the permission check and the save target use the current one.
        ContentEntityObject inCurrentVersion = ContentEntityUtils.getContentEntityOrThrow(this.contentId, this.contentType);
        ContentEntityObject inRequestedVersion = ContentEntityUtils.getContentEntityOrThrow(this.contentId, this.contentType, this.version);
        Permissions.throwIfCurrentUserCanNotEdit(inCurrentVersion);
        XmlParser xmlParser = new XmlParser(inRequestedVersion.getBodyAsString());
        Optional<XmlDiaryMacro> maybeDiary = xmlParser.getDiaryById(this.macroId);
        if (maybeDiary.isPresent()) {
            // The string deleteEntry returns feeds only the version-comment preview; the removal
            // itself reaches the page through xmlParser.toString().
            String content = maybeDiary.get().deleteEntry(this.entryId);
            String versionComment = i18nResolver.getText(I18N_DELETED_DIARY_ENTRY, EntryPreview.getEntryPreview(content));
            boolean wasMerged = ContentEntityUtils.saveOrMergeEditedContentEntity(inCurrentVersion, inRequestedVersion, xmlParser.toString(), versionComment, MERGE_ERROR_MSG);
            // Returns the save-or-merge flag exactly as ContentEntityUtils gives it.
            return wasMerged;
        }
        // An unknown macroId throws after loading and the permission check, so nothing is saved.
        String message = String.format(DIARY_NOT_FOUND_MSG, this.macroId, this.version, this.contentId);
        throw new ExceptionWithoutStacktrace(message);
    }
}
