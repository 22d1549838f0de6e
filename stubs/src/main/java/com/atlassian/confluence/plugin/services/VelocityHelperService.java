// Stand-in for Confluence's Velocity helper service: renders through the host's one engine.
package com.atlassian.confluence.plugin.services;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

public class VelocityHelperService {

    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate(templateName, context);
    }
}
