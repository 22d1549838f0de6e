// Stand-in for a Confluence user.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/**
 * A class here; in Confluence ConfluenceUser is an interface.
 */
public class ConfluenceUser {

    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUser(UserKey key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public UserKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
