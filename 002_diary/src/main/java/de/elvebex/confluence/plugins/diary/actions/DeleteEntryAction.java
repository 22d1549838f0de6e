/*
 * Deletes one entry from a diary macro in a content entity, working on the body of the version the
 * client saw and saving the result against the current version. execute loads both versions and
 * checks edit rights on the current one. It then parses the requested body, finds the diary by
 * macroId and removes the entry. The rewritten body goes to saveOrMergeEditedContentEntity
 * together with a version comment built from an entry preview. If the diary is missing, an
 * exception is thrown instead and nothing is saved.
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
     * Localisation key for the version comment; the entry preview is passed as its single
     * argument.
     */
    private final static String I18N_DELETED_DIARY_ENTRY = "de.elvebex.diary.version-comment.deleted-entry";
    /**
     * Format arguments are macroId (%s), version (%d) and contentId (%d), in that order.
     */
    private final static String DIARY_NOT_FOUND_MSG = "Diary with id %s not found in version %d of page %d";
    /**
     * HTML handed to saveOrMergeEditedContentEntity; by its own wording it covers the case where
     * the deletion cannot be merged into a newer page version.
     */
    private final static String MERGE_ERROR_MSG = "<p>This page was edited while trying to delete your entry. " +
            "It was edited in such a way that your Diary was unable to merge the deletion of your entry into the " +
            "new version of the page.</p>" +
            "<p>Please <a href=\"\" class=\"page-reloader\">reload the page</a> and try deleting the entry again.</p>";

    /**
     * Version the client was looking at; macroId and entryId are resolved in this version, not in
     * the latest one.
     */
    private final int version;
    private final int entryId;
    private final long contentId;
    private final String macroId;
    private final String contentType;
    private final I18nResolver i18nResolver;

    public DeleteEntryAction(int version,
                             int entryId,
                             long contentId,
                             String macroId,
                             String contentType,
                             I18nResolver i18nResolver) {
        this.version = version;
        this.entryId = entryId;
        this.contentId = contentId;
        this.macroId = macroId;
        this.contentType = contentType;
        this.i18nResolver = i18nResolver;
    }


    public boolean execute() throws ExceptionWithoutStacktrace {

        // find content we want to edit
        ContentEntityObject inCurrentVersion = ContentEntityUtils.getContentEntityOrThrow(contentId, contentType);
        // Two loads are needed: the requested version is where the ids are valid, while the
        // current version is the one saved and checked for permission.
        ContentEntityObject inRequestedVersion = ContentEntityUtils.getContentEntityOrThrow(contentId, contentType, version);

        // Runs before any parsing, so a user without edit rights never reaches the save.
        Permissions.throwIfCurrentUserCanNotEdit(inCurrentVersion);

        // parse content we want to edit
        XmlParser xmlParser = new XmlParser(inRequestedVersion.getBodyAsString());
        Optional<XmlDiaryMacro> maybeDiary = xmlParser.getDiaryById(macroId);

        if(maybeDiary.isPresent()) {
            // The returned string is only used to build the preview; the deletion itself is read
            // back later through xmlParser.toString().
            String content = maybeDiary.get().deleteEntry(entryId);
            String versionComment = i18nResolver.getText(I18N_DELETED_DIARY_ENTRY, EntryPreview.getEntryPreview(content));

            // The boolean from saveOrMergeEditedContentEntity is returned unchanged;
            // EditEntryAction treats the same value as wasMerged.
            return ContentEntityUtils.saveOrMergeEditedContentEntity(
                    inCurrentVersion,
                    inRequestedVersion,
                    xmlParser.toString(),
                    versionComment,
                    MERGE_ERROR_MSG);
        } else {
            // For example, macroId "abc", version 3 and contentId 42 give "Diary with id abc not
            // found in version 3 of page 42".
            throw new ExceptionWithoutStacktrace(String.format(DIARY_NOT_FOUND_MSG, macroId, version, contentId));
        }

    }

}
