/*
 * Appends a new entry to a diary in the latest version of a content entity, saves it and notifies
 * users mentioned in it. execute converts the submitted editor content to storage XML and view
 * HTML. It adds an XmlEntry stamped with the author key and the current date and time, and saves
 * without any merge step. It then scans the XML for user mentions. Each mentioned user other than
 * the current user is handled once and passed to constructReminderForUser. That method reloads the
 * saved content and fires a mention event only when the key occurs at least twice in the body.
 * Lombok supplies the constructor and the log field.
 */
package de.elvebex.confluence.plugins.diary.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;
import de.elvebex.confluence.plugins.diary.util.ContentEntityUtils;
import de.elvebex.confluence.plugins.diary.util.DateTime;
import de.elvebex.confluence.plugins.diary.util.EmailNotificationsUtil;
import de.elvebex.confluence.plugins.diary.util.EntryPreview;
import de.elvebex.confluence.plugins.diary.util.Permissions;
import de.elvebex.confluence.plugins.diary.xml.XmlDiaryMacro;
import de.elvebex.confluence.plugins.diary.xml.XmlEntry;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class SaveNewEntryAction {

    /**
     * Matches only the exact form <ri:user ri:userkey="..." /> with these spaces and a
     * self-closing tag; group 1 is the key, so <ri:user ri:userkey="k1" /> yields "k1".
     */
    private static final Pattern PATTERN = Pattern.compile("<ri:user ri:userkey=\\\"([^\\\"]*)\\\" />");

    private final long contentId;
    private final String content;
    private final String macroId;
    /**
     * Author key used only when no user is authenticated on the current thread; see getAuthorKey.
     */
    private final String userKey;
    private final String contentType;
    private final FormatConverter formatConverter;
    private final I18nResolver i18nResolver;
    private final UserAccessor userAccessor;

    public SaveNewEntryActionResult execute() throws ExceptionWithoutStacktrace, XhtmlException {

        // find content we want to edit
        ContentEntityObject contentEntity = ContentEntityUtils.getContentEntityOrThrow(contentId, contentType);

        Permissions.throwIfCurrentUserCanNotEdit(contentEntity);

        PageContext pageContext = contentEntity.toPageContext();
        // Conversion happens before anything is parsed or saved, so an XhtmlException here leaves
        // the page untouched.
        String xml = formatConverter.convertToStorageFormat(content, pageContext);
        String renderedHtml = formatConverter.convertToViewFormat(xml, pageContext);

        // parse content
        XmlParser xmlParser = new XmlParser(contentEntity.getBodyAsString());
        Optional<XmlDiaryMacro> diaryOptional = xmlParser.getDiaryById(macroId);

        if (diaryOptional.isPresent()) {
            XmlEntry newEntry = createNewEntry(getAuthorKey(), xml);
            // The index returned by addEntry is passed back to the caller in the result.
            long entryIndex = diaryOptional.get().addEntry(newEntry);
            String versionComment = i18nResolver.getText("de.elvebex.diary.version-comment.new-entry", EntryPreview.getEntryPreview(renderedHtml));

            // Saving must come before the mention scan, because constructReminderForUser reloads
            // the content and counts mentions in the saved body.
            ContentEntityUtils.saveEditedContentEntity(contentEntity, xmlParser.toString(), versionComment);
            sendEmailToMentionedUsers(xml, renderedHtml);

            return new SaveNewEntryActionResult(xml, renderedHtml, entryIndex, contentEntity.getVersion());

        } else {
            throw new ExceptionWithoutStacktrace("Could not find diary with id: " + macroId);
        }

    }

    /**
     * Takes a mention storage format content and sends a mention notification to every user mentioned.
     *
     * @param xml mention storage format containing user mentions as tags
     * @param html html of the entry to send the notification mail with
     */
    private void sendEmailToMentionedUsers(String xml, String html) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        Matcher matcher = PATTERN.matcher(xml);
        // Set.add returns false for a key already seen, so each key is processed once; the current
        // user's own key is skipped. For mentions k1, k2, k1, both k1 and k2 are handled once
        // each.
        Set<String> remindedUserKeys = new HashSet<>();
        while (matcher.find()) {
            String userKeyString = matcher.group(1);
            if (!userKeyString.equals(currentUser.getKey().getStringValue()) && remindedUserKeys.add(userKeyString)) {
                // A key with no matching user gives null from getUserByKey and is skipped.
                Optional.ofNullable(userAccessor.getUserByKey(new UserKey(userKeyString)))
                        .ifPresent(user -> constructReminderForUser(user, html));
            }
        }
    }

    /**
     * Sends a mention notification to the given user, but only if the user is
     * mentioned at least twice in the saved page body.
     *
     * @param remindedUser user to be notified
     * @param entry         HTML of the entry
     */
    private void constructReminderForUser(ConfluenceUser remindedUser, String entry) {
        // The current user is the sender of the mention event.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        String remindedUserKey = remindedUser.getKey().getStringValue();
        try {
            // Reloads the latest version by contentId, so the count covers the whole saved body,
            // not just the new entry.
            ContentEntityObject contentEntityObject = ContentEntityUtils.getContentEntityOrThrow(this.contentId, this.contentType);
            Matcher matcher = PATTERN.matcher(contentEntityObject.getBodyContent().getBody());
            int matches = 0;
            while (matcher.find()) {
                if (matcher.group(1).equals(remindedUserKey)) {
                    matches++;
                    // Returning on the second match fires at most one event per user; a key found
                    // only once sends nothing.
                    if (matches == 2) {
                        EmailNotificationsUtil.fireMentionEvent(confluenceUser, remindedUser, contentEntityObject, entry);
                        return;
                    }
                }
            }
        } catch (ExceptionWithoutStacktrace exceptionWithoutStacktrace) {
            // The failure is only logged and not rethrown, so the save already done stands and the
            // remaining users are still processed.
            log.error("Could not obtain context for {}.", this.contentId);
        }
    }

    private String getAuthorKey() {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Falls back to the userKey field when no user is authenticated.
        return currentUser != null ? currentUser.getKey().getStringValue() : this.userKey;
    }

    private XmlEntry createNewEntry(String userKey, String xml) {
        // Time and date are read from one instant, so they always belong to the same day.
        LocalDateTime now = LocalDateTime.now();
        String currentTime = DateTime.getCurrentTime(now);
        String currentDate = DateTime.getCurrentDate(now);
        // Argument order is author key, date, time, then the entry's storage XML.
        return new XmlEntry(userKey, currentDate, currentTime, xml);
    }
}
