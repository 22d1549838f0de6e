// Stand-in for the host's event publisher. It stands in for the host's mail too: a mention is
// logged as the mail the host would send, and every event is kept where the host can read it.
package com.atlassian.event.api;

import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPublisher {

    private static final Logger log = LoggerFactory.getLogger(EventPublisher.class);

    private final List<Object> events = new CopyOnWriteArrayList<>();

    public void publish(Object event) {
        events.add(event);
        if (event instanceof ConfluenceMentionEvent mention) {
            log.info("Mention mail to {}: {} mentioned you on \"{}\"", mention.getMentionedUserProfile().getEmail(),
                    mention.getMentionAuthor().getFullName(), mention.getContent().getTitle());
        }
    }

    public List<Object> getPublishedEvents() {
        return events;
    }
}
