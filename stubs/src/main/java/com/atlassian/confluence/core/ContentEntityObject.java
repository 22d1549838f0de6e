// Stand-in for Confluence's content entity (a page): id, title, storage body, version and version comment.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.renderer.PageContext;

/**
 * Concrete here, so the host can create a page with new; Confluence's ContentEntityObject is
 * abstract, and pages are its subclasses.
 */
public class ContentEntityObject implements Cloneable {

    private long id;
    private String title;
    private BodyContent bodyContent = new BodyContent("");
    private int version = 1;
    private String versionComment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public String getBodyAsString() {
        return bodyContent.getBody();
    }

    public void setBodyAsString(String body) {
        this.bodyContent = new BodyContent(body);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public Object clone() {
        try {
            // BodyContent is immutable, so a shallow copy is a full copy.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
