/*
 * Exercises saving, editing and deleting entries and fetching an entry for the editor, all through
 * the REST resource bean, with each test logged in as a user who may edit. Every outcome, errors
 * included, arrives as HTTP 200; success or failure shows in the status and message entries of the
 * answer map. An edit or delete names the page version it is based on. When another save happened
 * in between, the resource merges the change when it can and refuses on a conflict. The checks
 * read entries back from the stored page body through XmlParser, addressing them by position from
 * 1.
 */
package de.elvebex.confluence.plugins.diary.rest;

import static de.elvebex.confluence.plugins.diary.TestHost.MACRO_ID;
import static de.elvebex.confluence.plugins.diary.TestHost.json;
import static de.elvebex.confluence.plugins.diary.TestHost.page;
import static de.elvebex.confluence.plugins.diary.TestHost.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import de.elvebex.confluence.plugins.diary.TestHost;
import de.elvebex.confluence.plugins.diary.xml.XmlParser;

import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiaryRestResourceTest {

    /**
     * The bean from the shared Spring context, so it works with the same page manager and services
     * that the tests change.
     */
    private final DiaryRestResource resource = TestHost.spring.getBean(DiaryRestResource.class);

    /**
     * Each test starts as the same editor; the permission test switches user partway through.
     */
    @BeforeEach
    void logIn() {
        AuthenticatedUserThreadLocal.set(TestHost.alice);
    }

    @AfterEach
    void leaveReadWrite() {
        TestHost.accessModeService.setReadOnlyAccessModeEnabled(false);
    }

    /**
     * Requires HTTP 200 even for refusals, then returns the body map that holds the status, the
     * message and the results.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(Response response) {
        assertEquals(200, response.getStatus());
        return (Map<String, Object>) response.getEntity();
    }

    private static String id(ContentEntityObject page) {
        return String.valueOf(page.getId());
    }

    /**
     * The page id goes in as a string, and the type is always "page".
     */
    private Map<String, Object> save(ContentEntityObject page, String content) {
        return answer(resource.saveEntry(json("contentid", id(page), "content", content, "macroid", MACRO_ID, "type", "page")));
    }

    /**
     * Version and entry id are sent as strings; the version is the page version the edit is based
     * on.
     */
    private Map<String, Object> edit(ContentEntityObject page, int version, int entryId, String content) {
        return answer(resource.editEntry(json("version", String.valueOf(version), "entryid", String.valueOf(entryId),
                "contentid", id(page), "content", content, "macroid", MACRO_ID, "type", "page")));
    }

    private Map<String, Object> delete(ContentEntityObject page, int version, int entryId) {
        return answer(resource.deleteEntry(json("version", String.valueOf(version), "entryid", String.valueOf(entryId),
                "contentid", id(page), "macroid", MACRO_ID, "type", "page")));
    }

    /**
     * Another user's save of the page in between.
     */
    private static void changeElsewhere(ContentEntityObject page, String from, String to) {
        // The clone made before the change is handed to saveContentEntity as the old version; the
        // new body comes from a plain string replacement. Saving raises the page version by one,
        // so a new page moves from version 1 to 2.
        ContentEntityObject original = (ContentEntityObject) page.clone();
        page.setBodyAsString(page.getBodyAsString().replace(from, to));
        TestHost.pageManager.saveContentEntity(page, original, DefaultSaveContext.builder().build());
    }

    private static String entry(ContentEntityObject page, int entryId) throws Exception {
        // Finds the diary by macro id in the current body and returns the content of the entry at
        // that position; get() throws when the diary is missing.
        return new XmlParser(page.getBodyAsString()).getDiaryById(MACRO_ID).get().getEntryContent(entryId);
    }

    @Test
    void saveEntryAppendsToTheEntriesTable() throws Exception {
        ContentEntityObject page = page(table("<p>first</p>"));

        // One existing row, so the new entry gets index 2 and the page moves to version 2. The
        // index comes back as a Long and the version as an Integer, and assertEquals on objects
        // checks the boxed type too.
        Map<String, Object> answer = save(page, "<p>second</p>");

        assertEquals("success", answer.get("status"));
        assertEquals(2L, answer.get("index"));
        assertEquals(2, answer.get("version"));
        assertEquals("<p>second</p>", answer.get("html"));
        assertEquals(false, answer.get("hasMacros"));
        assertEquals("Diary: new entry \"second\"", page.getVersionComment());
        // The row is appended as the last row before the closing tbody, with the author cell and
        // an empty last cell.
        assertTrue(page.getBodyAsString().contains("<td>alice</td><td><p>second</p></td><td></td></tr></tbody>"), page.getBodyAsString());
    }

    @Test
    void saveEntryStartsATableWhenThereIsNone() throws Exception {
        // The body has no table yet, so the save must create one inside the rich-text body,
        // starting with the header row.
        ContentEntityObject page = page("<p>Intro</p>");

        // The task list inside the entry counts as a macro, so hasMacros comes back true.
        Map<String, Object> answer = save(page, "<p>first</p><ac:task-list><ac:task><ac:task-body>todo</ac:task-body></ac:task></ac:task-list>");

        assertEquals(1L, answer.get("index"));
        assertEquals(true, answer.get("hasMacros"));
        assertTrue(page.getBodyAsString().contains("<ac:rich-text-body><table><tbody>" + TestHost.HEADER), page.getBodyAsString());
        assertTrue(entry(page, 1).startsWith("<p>first</p><ac:task-list>"));
    }

    @Test
    void versionCommentPreviewsTheEntryText() {
        ContentEntityObject page = page(table());

        // Exactly 100 characters fit in the version comment unshortened.
        save(page, "<p>" + "a".repeat(100) + "</p>");
        assertEquals("Diary: new entry \"" + "a".repeat(100) + "\"", page.getVersionComment());

        // Worked case: 150 characters are cut to the first 100, and "..." is added inside the
        // quotes.
        save(page, "<p>" + "b".repeat(150) + "</p>");
        assertEquals("Diary: new entry \"" + "b".repeat(100) + "...\"", page.getVersionComment());
    }

    @Test
    void unknownDiaryAndMissingPermissionAreErrors() {
        ContentEntityObject page = page(table("<p>one</p>"));

        // An unknown macro id gets a different message from save than from delete; delete's
        // message also names the version and the page id.
        Map<String, Object> unknownMacro = answer(resource.saveEntry(json("contentid", id(page), "content", "<p>x</p>", "macroid", "nope", "type", "page")));
        assertEquals("error", unknownMacro.get("status"));
        assertEquals("Could not find diary with id: nope", unknownMacro.get("message"));
        assertEquals("Diary with id nope not found in version 1 of page " + page.getId(), answer(resource.deleteEntry(json("version", "1",
                "entryid", "1", "contentid", id(page), "macroid", "nope", "type", "page"))).get("message"));
        // A page id that matches no page gives its own message.
        assertEquals("Could not get page with id 999999", answer(resource.saveEntry(json("contentid", "999999", "content", "<p>x</p>",
                "macroid", MACRO_ID, "type", "page"))).get("message"));

        // Switches to the user without edit permission; both save and delete are refused.
        AuthenticatedUserThreadLocal.set(TestHost.carol);
        Map<String, Object> noPermission = save(page, "<p>x</p>");
        assertEquals("error", noPermission.get("status"));
        assertEquals("Current user has no edit permissions!", noPermission.get("message"));
        assertEquals("Current user has no edit permissions!", delete(page, 1, 1).get("message"));
        // Neither refusal saved anything, so the page is still at version 1.
        assertEquals(1, page.getVersion());
    }

    @Test
    void getEditorFormatReturnsTheEntry() {
        ContentEntityObject page = page(table("<p>one</p>", "<p>two</p>"));

        // Arguments are page id, page version, macro id, entry id and type; entry 2 is the second
        // row.
        Map<String, Object> answer = answer(resource.getEditorFormat(page.getId(), 1, MACRO_ID, 2, "page"));

        assertEquals("success", answer.get("status"));
        assertEquals("<p>two</p>", answer.get("content"));
    }

    @Test
    void getEditorFormatRefusals() {
        ContentEntityObject page = page(table("<p>one</p>"));

        // Entry ids start at 1, so 0 is refused outright; 2 is refused because the diary has one
        // entry, and version 7 does not exist.
        assertEquals("invalid entry id: 0", answer(resource.getEditorFormat(page.getId(), 1, MACRO_ID, 0, "page")).get("message"));
        assertEquals("Entry with id 2 not found. Diary has 1 entries.",
                answer(resource.getEditorFormat(page.getId(), 1, MACRO_ID, 2, "page")).get("message"));
        assertEquals("Could not find version 7 of page with id " + page.getId(),
                answer(resource.getEditorFormat(page.getId(), 7, MACRO_ID, 1, "page")).get("message"));

        // In read-only mode even a request that is otherwise valid is refused.
        TestHost.accessModeService.setReadOnlyAccessModeEnabled(true);
        Map<String, Object> readOnly = answer(resource.getEditorFormat(page.getId(), 1, MACRO_ID, 1, "page"));
        assertEquals("error", readOnly.get("status"));
        assertEquals("Confluence is in read-only mode.", readOnly.get("message"));
    }

    @Test
    void editEntrySavesOnTheSameVersion() throws Exception {
        ContentEntityObject page = page(table("<p>one</p>", "<p>two</p>"));

        // Based on the current version 1, so no merge is needed and the page moves to version 2.
        Map<String, Object> answer = edit(page, 1, 1, "<p>uno</p>");

        assertEquals("success", answer.get("status"));
        assertEquals(false, answer.get("merged"));
        assertEquals(2, answer.get("version"));
        assertEquals("<p>uno</p>", answer.get("html"));
        assertEquals("<p>uno</p>", entry(page, 1));
        // The entry that was not edited keeps its content.
        assertEquals("<p>two</p>", entry(page, 2));
        assertEquals("Diary: edited entry \"uno\"", page.getVersionComment());
    }

    @Test
    void editEntryMergesOrRefusesWhenThePageMovedOn() throws Exception {
        ContentEntityObject page = page(table("<p>one</p>", "<p>two</p>"));
        // The page is now at version 2, with entry 2 changed by someone else.
        changeElsewhere(page, "<p>two</p>", "<p>zwei</p>");

        // The edit is based on version 1 but touches only entry 1, so it merges with the other
        // change and the page reaches version 3.
        Map<String, Object> merged = edit(page, 1, 1, "<p>uno</p>");

        assertEquals("success", merged.get("status"));
        assertEquals(true, merged.get("merged"));
        assertEquals(3, merged.get("version"));
        assertEquals("<p>uno</p>", entry(page, 1));
        assertEquals("<p>zwei</p>", entry(page, 2));

        // Still based on version 1, this edit touches entry 2, which the other save changed, so it
        // is refused.
        Map<String, Object> conflict = edit(page, 1, 2, "<p>deux</p>");

        assertEquals("error", conflict.get("status"));
        assertTrue(((String) conflict.get("message")).startsWith("<p>This page was edited while you were editing your entry."));
        // The refused edit left entry 2 and the page version unchanged.
        assertEquals("<p>zwei</p>", entry(page, 2));
        assertEquals(3, page.getVersion());
    }

    @Test
    void deleteEntryRemovesTheRow() throws Exception {
        ContentEntityObject page = page(table("<p>one</p>", "<p>two</p>"));

        // Deleting entry 1 moves the remaining entry up to position 1.
        Map<String, Object> answer = delete(page, 1, 1);

        assertEquals("success", answer.get("status"));
        assertEquals(false, answer.get("merged"));
        assertEquals(2, answer.get("version"));
        assertEquals("<p>two</p>", entry(page, 1));
        assertEquals("Diary: deleted entry \"one\"", page.getVersionComment());
    }

    @Test
    void deleteEntryMergesWhenThePageMovedOn() throws Exception {
        ContentEntityObject page = page(table("<p>one</p>", "<p>two</p>"));
        // As in the edit case, the page moves to version 2 through someone else's change to entry
        // 2.
        changeElsewhere(page, "<p>two</p>", "<p>zwei</p>");

        // A delete based on version 1 merges with that change: the deleted row is gone, and the
        // other change survives as the new entry 1.
        Map<String, Object> answer = delete(page, 1, 1);

        assertEquals(true, answer.get("merged"));
        assertEquals(3, answer.get("version"));
        assertEquals("<p>zwei</p>", entry(page, 1));
        assertFalse(page.getBodyAsString().contains("<p>one</p>"));
    }
}
