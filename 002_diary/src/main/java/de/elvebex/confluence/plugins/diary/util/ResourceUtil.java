/*
 * Registers the web-resource contexts a diary macro page needs: the shared diary-macro context
 * plus one context chosen by the style parameter.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import java.util.Map;

public class ResourceUtil {
    private ResourceUtil(){}

    public static void requireCorrectResources(PageBuilderService pbService, Map<String, String> parameters) {
        RequiredResources resources = pbService.assembler().resources();
        resources.requireContext("diary-macro");
        String style = parameters.get("style");
        // Without a style parameter the simple style applies, so the required context becomes
        // diary-macro-simple.
        if (style == null) {
            style = "simple";
        }
        resources.requireContext("diary-macro-" + style);
    }
}
