// Stand-in for Confluence's permissions.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW,
    EDIT
}
