// Stand-in for a Confluence page template.
package com.atlassian.confluence.pages.templates;

public class PageTemplate {

    private final long id;
    private final String content;

    public PageTemplate(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
