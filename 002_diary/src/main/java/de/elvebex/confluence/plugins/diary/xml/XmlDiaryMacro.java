/*
 * Wraps one diary macro element from a Jsoup-parsed Confluence storage document and edits its
 * entries in place. Entries are the rows of the first table in the macro's rich-text body that has
 * the expected number of header cells. The header row is child 0, so entry ids are 1-based. Adding
 * an entry appends a rendered row, or prepends a newly rendered table when no entries table
 * exists. Reading, updating and deleting all find the row through getEntry and touch only its
 * content cell. All changes alter the shared parsed document, which must be serialized afterwards
 * to keep them.
 */
package de.elvebex.confluence.plugins.diary.xml;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;
import de.elvebex.confluence.plugins.diary.util.DiaryConstants;
import de.elvebex.confluence.plugins.diary.util.DiaryVelocityUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jsoup.nodes.Element;

public class XmlDiaryMacro {

    /**
     * Zero-based index of the content cell in an entry row, i.e. the fourth of the five storage
     * columns.
     */
    private final static int CONTENT_COLUMN_INDEX = 3;

    private final Element macro;

    public XmlDiaryMacro(Element macro) {
        this.macro = macro;
    }

    public String getId() {
        return macro.attr("ac:macro-id");
    }

    /**
     * Package-private; returns the first direct ac:rich-text-body child, or empty when the macro
     * has none.
     */
    Optional<Element> getBody() {
        return macro.children().stream().filter(child -> child.tagName().equals("ac:rich-text-body")).findFirst();
    }

    /**
     * Counts the th cells of the first row only, which is the header row of an entries table.
     */
    private boolean hasAmountOfTableHeaders(Element table, int amount) {
        return table.getElementsByTag("tr").first().getElementsByTag("th").size() == amount;
    }

    private Optional<Element> findEntriesTable(Element body) {
        return body
                .getElementsByTag("table").stream() // find first table in the diary body with the right amount of table headers
                .filter(table -> hasAmountOfTableHeaders(table, DiaryConstants.STORAGE_TABLE_AMOUNT_OF_COLUMNS))
                .findFirst();
    }

    private String renderNewTable(XmlEntry entry) {
        Map<String, Object> context = new HashMap<>();
        context.put("entry", entry);
        return DiaryVelocityUtils.getRenderedTemplate(DiaryConstants.NEW_TABLE_TEMPLATE_PATH, context);
    }

    /**
     * Returns the 1-based index of the new entry. With an existing table, the index is the row
     * count minus the header row. For example, a header plus 3 entries plus the appended row gives
     * 5 rows, so the index is 4. A newly created table holds only this entry, so its index is 1.
     */
    public long addEntry(XmlEntry entry) throws ExceptionWithoutStacktrace {
        Optional<Element> body = getBody();
        if (body.isPresent()) {
            Optional<Element> entriesTable = findEntriesTable(body.get());
            final long newEntryIndex;
            if (entriesTable.isPresent()) {
                Element tableBody = entriesTable.get().getElementsByTag("tbody").first();
                // Appending to tbody puts new entries at the bottom of an existing table.
                tableBody.append(entry.render());
                newEntryIndex = getEntriesSize(tableBody);
            } else {
                // Prepending puts the new table at the top of the body, before any existing
                // content.
                body.get().prepend(renderNewTable(entry));
                newEntryIndex = 1;
            }
            return newEntryIndex;
        } else {
            throw new ExceptionWithoutStacktrace("Unable to find ac:rich-text-body in storage format of diary with ID: \"" + getId() + "\".");
        }
    }

    /**
     * Counts only tr children; subtracting one removes the header row from the count.
     */
    private long getEntriesSize(Element tableBody) {
        return tableBody.children().stream()
                .filter(element -> element.tagName().equals("tr"))
                .count() - 1;
    }

    /**
     * Maps the 1-based id directly onto tbody's child index, because child 0 is the header. Ids of
     * 0 or less are rejected first, so the header row is never returned as an entry.
     */
    private Element getEntry(int id) throws ExceptionWithoutStacktrace {
        if (id <= 0) {
            throw new ExceptionWithoutStacktrace("invalid entry id: " + id);
        }
        Optional<Element> body = getBody();
        if (body.isPresent()) {
            Optional<Element> entriesTable = findEntriesTable(body.get());
            if (entriesTable.isPresent()) {
                Element tableBody = entriesTable.get().getElementsByTag("tbody").first();
                try {
                    return tableBody.child(id);
                } catch (IndexOutOfBoundsException e) {
                    // Reports the entry count as tbody children minus the header; for example, 4
                    // children means 3 entries.
                    int amountOfEntries = tableBody.children().size() - 1;
                    throw new ExceptionWithoutStacktrace(String.format("Entry with id %d not found. Diary has %s entries.", id, amountOfEntries));
                }
            }
            throw new ExceptionWithoutStacktrace("The diary has no entry table.");
        }
        throw new ExceptionWithoutStacktrace("The diary has no ac:rich-text-body.");
    }

    /**
     * Delete an entry from a diary.
     *
     * @param id The 1-based table-row-id of the entry (excluding the header).
     * @return The HTML content of the <code>&lt;td&gt;</code> tag with the content of the entry that was deleted.
     * @throws ExceptionWithoutStacktrace if the entry was not found
     */
    public String deleteEntry(int id) throws ExceptionWithoutStacktrace {
        Element entry = getEntry(id);
        // The content HTML is captured before the row is removed, so the caller still receives
        // what was deleted.
        String content = entry.child(CONTENT_COLUMN_INDEX).html();
        entry.remove();
        return content;
    }

    /**
     * Gets the HTML of the entry.
     *
     * @param id The 1-based table-row-id of the entry (excluding the header).
     * @return HTML of the entry
     * @throws ExceptionWithoutStacktrace if the entry was not found
     */
    public String getEntryContent(int id) throws ExceptionWithoutStacktrace {
        return getEntry(id).child(CONTENT_COLUMN_INDEX).html();
    }

    /**
     * Replaces only the inner HTML of the content cell; the row's other columns are left
     * unchanged.
     */
    public void setEntryContent(int id, String newContent) throws ExceptionWithoutStacktrace {
        getEntry(id).child(CONTENT_COLUMN_INDEX).html(newContent);
    }
}
