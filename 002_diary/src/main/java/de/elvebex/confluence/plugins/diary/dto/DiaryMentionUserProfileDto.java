package de.elvebex.confluence.plugins.diary.dto;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The mentioned user as the mention event expects it.
 */
@Getter
@AllArgsConstructor
public class DiaryMentionUserProfileDto implements UserProfile {

    private final UserKey userKey;
    private final String username;
    private final String fullName;
    private final String email;
}
