/*
 * Edits a diary macro's storage-format markup in place through its jsoup element. Entries live in
 * the first table inside the macro's rich-text body whose first row has five header cells. Row 0
 * of that table's tbody is the header, so entry id n is tbody child n. addEntry appends a rendered
 * row, or prepends a new table from a Velocity template when none exists. The other entry methods
 * read, replace or remove the fourth cell of a row. All changes stay on the wrapped element for
 * the caller to serialise.
 */
package de.elvebex.confluence.plugins.diary.xml;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import de.elvebex.confluence.plugins.diary.exception.ExceptionWithoutStacktrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jsoup.nodes.Element;

public class XmlDiaryMacro {

    private final Element macro;

    public XmlDiaryMacro(Element macro) {
        this.macro = macro;
    }

    public String getId() {
        return macro.attr("ac:macro-id");
    }

    /**
     * Only direct children are searched, and the first ac:rich-text-body wins.
     */
    Optional<Element> getBody() {
        return macro.children().stream()
                .filter(child -> child.tagName().equals("ac:rich-text-body"))
                .findFirst();
    }

    private boolean hasAmountOfTableHeaders(Element table, int amount) {
        // Every table in the body needs at least one tr, since first() returns null otherwise and
        // the next call fails.
        return table.getElementsByTag("tr").first().getElementsByTag("th").size() == amount;
    }

    private Optional<Element> findEntriesTable(Element body) {
        // Tables with another header count are skipped, e.g. a four-column table placed before the
        // diary table.
        return body.getElementsByTag("table").stream()
                .filter(table -> hasAmountOfTableHeaders(table, 5))
                .findFirst();
    }

    private String renderNewTable(XmlEntry entry) {
        Map<String, Object> context = new HashMap();
        context.put("entry", entry);
        return VelocityUtils.getRenderedTemplate("/diary/templates/new-table.vm", context);
    }

    /**
     * @return index of the new entry
     */
    public long addEntry(XmlEntry entry) throws ExceptionWithoutStacktrace {
        Optional<Element> body = getBody();
        if(body.isPresent()) {
            Optional<Element> entriesTable = findEntriesTable(body.get());
            long newEntryIndex;
            if(entriesTable.isPresent()) {
                Element tableBody = entriesTable.get().getElementsByTag("tbody").first();
                tableBody.append(entry.render());
                // The index is the number of tr rows minus the header, e.g. a header plus three
                // rows after the append gives 3.
                newEntryIndex = getEntriesSize(tableBody);
            } else {
                // The new table goes first in the body, so later calls to findEntriesTable pick
                // it; the index 1 relies on the template putting the entry directly after the
                // header.
                body.get().prepend(renderNewTable(entry));
                newEntryIndex = 1;
            }

            return newEntryIndex;
        } else {
            throw new ExceptionWithoutStacktrace("Unable to find ac:rich-text-body in storage format of diary with ID: \"" + getId() + "\".");
        }
    }

    private long getEntriesSize(Element tableBody) {
        return tableBody.children().stream()
                .filter((element) -> element.tagName().equals("tr"))
                .count() - 1;
    }


    private Element getEntry(int id) throws ExceptionWithoutStacktrace {
        // Id 0 would address the header row, so valid ids start at 1.
        if (id <= 0) {
            throw new ExceptionWithoutStacktrace("invalid entry id: " + id);
        }

        Optional<Element> body = getBody();
        if (body.isPresent()) {
            Optional<Element> entriesTable = findEntriesTable(body.get());
            if(entriesTable.isPresent()) {
                Element tableBody = entriesTable.get().getElementsByTag("tbody").first();
                try {
                    // child(id) counts all element children of tbody, not only tr, and an
                    // out-of-range id throws, which is caught below.
                    return tableBody.child(id);
                } catch (Exception e) {
                    // This count takes all children minus the header, while getEntriesSize counts
                    // only tr rows.
                    int amountOfEntries = tableBody.children().size() - 1;
                    String message = String.format("Entry with id %d not found. Diary has %s entries.", id, amountOfEntries);
                    throw new ExceptionWithoutStacktrace(message);
                }
            } else {
                String message = "The diary has no entry table.";
                throw new ExceptionWithoutStacktrace(message);
            }
        } else {
            String message = "The diary has no ac:rich-text-body.";
            throw new ExceptionWithoutStacktrace(message);
        }
    }

    /**
     *
     * @param id entry id
     * @return content of the deleted entry
     */
    public String deleteEntry(int id) throws ExceptionWithoutStacktrace {
        Element entry = getEntry(id);
        // The fourth cell, at index 3, holds the entry text; it is read before the row is removed,
        // and removal shifts every later entry's id down by one.
        String content = entry.child(3).html();
        entry.remove();
        return content;
    }

    public String getEntryContent(int id) throws ExceptionWithoutStacktrace {
        return getEntry(id).child(3).html();
    }

    public void setEntryContent(int id, String newContent) throws ExceptionWithoutStacktrace {
        // The new content replaces the cell's inner HTML and is parsed as HTML by jsoup.
        getEntry(id).child(3).html(newContent);
    }
}
