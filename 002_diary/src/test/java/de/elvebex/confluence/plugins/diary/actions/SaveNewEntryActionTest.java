/*
 * Checks the mention events raised when entries are saved through the REST resource taken from the
 * shared Spring context. A mentioned user gets an event only on the second save that mentions
 * them. The author is never mentioned, however often their key appears. Because the event
 * publisher is shared by every test, each check looks only at the events of its own page.
 */
package de.elvebex.confluence.plugins.diary.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import de.elvebex.confluence.plugins.diary.TestHost;
import de.elvebex.confluence.plugins.diary.rest.DiaryRestResource;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SaveNewEntryActionTest {

    private final DiaryRestResource resource = TestHost.spring.getBean(DiaryRestResource.class);

    /**
     * Keeps only mention events and only those whose content id matches this page, since the
     * publisher holds events from every test of the run.
     */
    private List<ConfluenceMentionEvent> mentionsOf(ContentEntityObject page) {
        return TestHost.eventPublisher.getPublishedEvents().stream()
                .filter(event -> event instanceof ConfluenceMentionEvent)
                .map(event -> (ConfluenceMentionEvent) event)
                .filter(event -> event.getContent().getId() == page.getId())
                .collect(Collectors.toList());
    }

    /**
     * Saves through the REST call and fails the test unless the answer's status is "success".
     */
    private void save(ContentEntityObject page, String content) {
        assertEquals("success", ((Map<?, ?>) resource.saveEntry(TestHost.json("contentid", String.valueOf(page.getId()),
                "content", content, "macroid", TestHost.MACRO_ID, "type", "page")).getEntity()).get("status"));
    }

    @Test
    void mentionIsSentOnceTheUserStandsTwiceInThePage() {
        AuthenticatedUserThreadLocal.set(TestHost.alice);
        // Starts from a table with no rows, so any mention found below comes from the saves in
        // this test.
        ContentEntityObject page = TestHost.page(TestHost.table());

        // The first mention of the user in the page raises no event.
        save(page, "<p>Hi <ac:link><ri:user ri:userkey=\"bob\" /></ac:link></p>");
        assertTrue(mentionsOf(page).isEmpty());

        // The second save mentions the same user again, and that raises exactly one event.
        save(page, "<p>Again <ac:link><ri:user ri:userkey=\"bob\" /></ac:link></p>");
        List<ConfluenceMentionEvent> mentions = mentionsOf(page);
        assertEquals(1, mentions.size());
        ConfluenceMentionEvent mention = mentions.get(0);
        // The event carries the mentioned user's profile (email and key), the saving user as
        // author and the HTML of the entry just saved.
        assertEquals("bob@example.org", mention.getMentionedUserProfile().getEmail());
        assertEquals("bob", mention.getMentionedUserProfile().getUserKey().getStringValue());
        assertEquals(TestHost.alice, mention.getMentionAuthor());
        assertEquals("<p>Again <ac:link><ri:user ri:userkey=\"bob\" /></ac:link></p>", mention.getMentionHtml());
    }

    @Test
    void authorIsNeverMentioned() {
        AuthenticatedUserThreadLocal.set(TestHost.alice);
        ContentEntityObject page = TestHost.page(TestHost.table());

        // The author's own key appears three times over two saves, which would otherwise meet the
        // twice-in-the-page condition.
        save(page, "<p><ri:user ri:userkey=\"alice\" /> and <ri:user ri:userkey=\"alice\" /></p>");
        save(page, "<p><ri:user ri:userkey=\"alice\" /></p>");

        assertTrue(mentionsOf(page).isEmpty());
    }
}
