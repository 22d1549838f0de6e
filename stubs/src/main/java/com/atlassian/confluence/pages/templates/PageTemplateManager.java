// Stand-in for Confluence's page template manager: the templates the host holds.
package com.atlassian.confluence.pages.templates;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageTemplateManager {

    private final Map<Long, PageTemplate> templates = new ConcurrentHashMap<>();

    /**
     * Called by the host for each of its templates.
     */
    public void addPageTemplate(PageTemplate template) {
        templates.put(template.getId(), template);
    }

    public PageTemplate getPageTemplate(long id) {
        return templates.get(id);
    }
}
