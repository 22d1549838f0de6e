/*
 * Immutable result of SaveNewEntryAction.execute: the new entry's storage XML and view HTML, the
 * index returned by addEntry and the content version read after saving.
 */
package de.elvebex.confluence.plugins.diary.actions;

public class SaveNewEntryActionResult {

    private final String xml;
    private final String html;
    /**
     * Index returned by XmlDiaryMacro.addEntry for the appended entry.
     */
    private final long newEntryIndex;

    private final int version;

    public SaveNewEntryActionResult(String xml, String html, long newEntryIndex, int version) {
        this.xml = xml;
        this.html = html;
        this.newEntryIndex = newEntryIndex;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public String getXml() {
        return xml;
    }

    public String getHtml() {
        return html;
    }

    public long getNewEntryIndex() {
        return newEntryIndex;
    }
}
