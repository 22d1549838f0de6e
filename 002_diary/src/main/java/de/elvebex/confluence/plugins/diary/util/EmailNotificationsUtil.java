/*
 * Turns a diary mention into Confluence's mention event so the platform can notify the recipient,
 * publishing it through an event publisher that is looked up once and reused.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserProfile;

import de.elvebex.confluence.plugins.diary.dto.DiaryMentionUserProfileDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotificationsUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationsUtil.class);
	
	private static EventPublisher eventPublisher;

	/**
	 * Looks up the publisher from the component locator on the first call and keeps it in the
	 * static field for later calls.
	 */
	private static EventPublisher getEventPublisher() {
		if (eventPublisher == null) {
			eventPublisher = ComponentLocator.getComponent(EventPublisher.class);
		}
		return eventPublisher;
	}

	public static void fireMentionEvent(ConfluenceUser creator, ConfluenceUser recipient,
		ContentEntityObject contentEntityObject, String entry)
	{
		try {
			// The mention event takes a UserProfile rather than a ConfluenceUser, so the
			// recipient's key, name, full name and email are copied into one.
			UserProfile userProfile = new DiaryMentionUserProfileDto(recipient.getKey(), 
				recipient.getName(), recipient.getFullName(), recipient.getEmail());

			ConfluenceMentionEvent event = new ConfluenceMentionEvent(
					contentEntityObject.getTitle(), contentEntityObject, userProfile, creator, entry);
			getEventPublisher().publish(event);
		}
		catch (Exception e) {
			// Any exception from building or publishing is caught here, so a failed notification
			// never reaches the caller and only logs a warning.
			LOGGER.warn("Email for {}, informing the user about mention in Diary, could not be sent.", recipient.getName(), e);
		}
	}

}
