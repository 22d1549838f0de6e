// Stand-in for Confluence's page manager: pages and every saved version kept in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageManager {

    private static final Logger log = LoggerFactory.getLogger(PageManager.class);

    private final Map<Long, ContentEntityObject> pages = new ConcurrentHashMap<>();
    private final Map<Long, Map<Integer, ContentEntityObject>> versions = new ConcurrentHashMap<>();

    /**
     * Called by the host: the page becomes the current version under its id.
     */
    public synchronized void addPage(ContentEntityObject page) {
        pages.put(page.getId(), page);
        versions.computeIfAbsent(page.getId(), id -> new TreeMap<>()).put(page.getVersion(), (ContentEntityObject) page.clone());
    }

    public ContentEntityObject getById(long id) {
        return pages.get(id);
    }

    /**
     * The stored copy of the given version, or null.
     */
    public synchronized ContentEntityObject getOtherVersion(ContentEntityObject entity, int version) {
        Map<Integer, ContentEntityObject> pageVersions = versions.get(entity.getId());
        ContentEntityObject stored = pageVersions == null ? null : pageVersions.get(version);
        return stored == null ? null : (ContentEntityObject) stored.clone();
    }

    public synchronized void saveContentEntity(ContentEntityObject entity, ContentEntityObject original, SaveContext saveContext) {
        entity.setVersion(entity.getVersion() + 1);
        addPage(entity);
        log.info("Saved page {} \"{}\" as version {}: {}", entity.getId(), entity.getTitle(), entity.getVersion(), entity.getVersionComment());
    }
}
