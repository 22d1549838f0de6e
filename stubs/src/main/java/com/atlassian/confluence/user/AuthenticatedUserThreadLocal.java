// Stand-in for Confluence's holder of the user of the current request.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return user.get();
    }

    public static void set(ConfluenceUser confluenceUser) {
        user.set(confluenceUser);
    }
}
