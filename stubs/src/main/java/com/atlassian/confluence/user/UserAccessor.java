// Stand-in for Confluence's user accessor over the host's users.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor {

    private final Map<UserKey, ConfluenceUser> users = new ConcurrentHashMap<>();

    /**
     * Called by the host for each of its users.
     */
    public void addUser(ConfluenceUser user) {
        users.put(user.getKey(), user);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return users.get(key);
    }
}
