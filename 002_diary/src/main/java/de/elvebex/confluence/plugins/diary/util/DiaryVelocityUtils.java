/*
 * Renders a Velocity template with the given context map through Confluence's velocity helper
 * service. The service is looked up from the container on the first call and cached in a static
 * field.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.spring.container.ContainerManager;

import java.util.Map;

public class DiaryVelocityUtils {
    private static VelocityHelperService velocityHelperService;

    public static String getRenderedTemplate(String templateName, Map<String, Object> contextMap) {
        if (velocityHelperService == null) {
            velocityHelperService = (VelocityHelperService) ContainerManager.getComponent("velocityHelperService", VelocityHelperService.class);
        }
        return velocityHelperService.getRenderedTemplate(templateName, contextMap);
    }
}
