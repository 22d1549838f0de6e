// Stand-in for Confluence's default save context and its builder.
package com.atlassian.confluence.core;

/**
 * Keeps the three flags but offers no getter for them, unlike Confluence's SaveContext, which
 * exposes them through methods such as isSuppressEvents.
 */
public class DefaultSaveContext implements SaveContext {

    private final boolean suppressNotifications;
    private final boolean updateLastModifier;
    private final boolean suppressEvents;

    private DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents) {
        this.suppressNotifications = suppressNotifications;
        this.updateLastModifier = updateLastModifier;
        this.suppressEvents = suppressEvents;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean suppressNotifications;
        private boolean updateLastModifier;
        private boolean suppressEvents;

        public Builder suppressNotifications(boolean suppressNotifications) {
            this.suppressNotifications = suppressNotifications;
            return this;
        }

        public Builder updateLastModifier(boolean updateLastModifier) {
            this.updateLastModifier = updateLastModifier;
            return this;
        }

        public Builder suppressEvents(boolean suppressEvents) {
            this.suppressEvents = suppressEvents;
            return this;
        }

        public SaveContext build() {
            return new DefaultSaveContext(suppressNotifications, updateLastModifier, suppressEvents);
        }
    }
}
