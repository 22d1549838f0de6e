// Stand-in for SAL's user profile.
package com.atlassian.sal.api.user;

public interface UserProfile {

    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();
}
