// Stand-in for Confluence's permission manager: the permissions the host grants its users.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionManager {

    private final Map<UserKey, Set<Permission>> granted = new ConcurrentHashMap<>();

    /**
     * Called by the host: the user gets the permission on all content.
     */
    public void grant(ConfluenceUser user, Permission permission) {
        granted.computeIfAbsent(user.getKey(), key -> EnumSet.noneOf(Permission.class)).add(permission);
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        Set<Permission> permissions = granted.get(user.getKey());
        return permissions != null && permissions.contains(permission);
    }
}
