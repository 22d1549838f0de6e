// Stand-in for Confluence's mention event.
package com.atlassian.confluence.plugins.mentions.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserProfile;

public class ConfluenceMentionEvent {

    private final ContentEntityObject content;
    private final UserProfile mentionedUserProfile;
    private final ConfluenceUser mentionAuthor;
    private final String mentionHtml;

    /**
     * source is ignored and not kept, unlike Confluence's event, which returns it from getSource.
     */
    public ConfluenceMentionEvent(Object source, ContentEntityObject content, UserProfile mentionedUserProfile,
            ConfluenceUser mentionAuthor, String mentionHtml) {
        this.content = content;
        this.mentionedUserProfile = mentionedUserProfile;
        this.mentionAuthor = mentionAuthor;
        this.mentionHtml = mentionHtml;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public UserProfile getMentionedUserProfile() {
        return mentionedUserProfile;
    }

    public ConfluenceUser getMentionAuthor() {
        return mentionAuthor;
    }

    public String getMentionHtml() {
        return mentionHtml;
    }
}
