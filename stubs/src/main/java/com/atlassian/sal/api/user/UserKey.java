// Stand-in for SAL's user key.
package com.atlassian.sal.api.user;

import java.util.Objects;

/**
 * toString is not overridden here, while SAL's user key returns its string value.
 */
public final class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && Objects.equals(userKey, ((UserKey) other).userKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userKey);
    }
}
