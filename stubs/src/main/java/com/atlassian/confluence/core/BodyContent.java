// Stand-in for Confluence's body content: the storage-format body of a content entity.
package com.atlassian.confluence.core;

public class BodyContent {

    private final String body;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
