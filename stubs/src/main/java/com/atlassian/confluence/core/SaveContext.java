// Stand-in for Confluence's save context: how a save is carried out.
package com.atlassian.confluence.core;

public interface SaveContext {
}
