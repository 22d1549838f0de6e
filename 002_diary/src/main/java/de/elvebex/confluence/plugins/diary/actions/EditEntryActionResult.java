/*
 * Immutable result of EditEntryAction.execute: the entry's storage XML, its view HTML, the flag
 * returned by saveOrMergeEditedContentEntity and the content version read after saving. Only
 * getters follow, so nothing changes after construction.
 */
package de.elvebex.confluence.plugins.diary.actions;

public class EditEntryActionResult {

    private final String xml;
    private final String html;
    private final boolean wasMerged;
    private final int version;

    public EditEntryActionResult(String xml, String html, boolean wasMerged, int version) {
        this.version = version;
        this.xml = xml;
        this.html = html;
        this.wasMerged = wasMerged;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean wasMerged() {
        return this.wasMerged;
    }

    public String getXml() {
        return xml;
    }

    public String getHtml() {
        return html;
    }
}
