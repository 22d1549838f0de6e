// Stand-in for Confluence's MacroUtils.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {

    private MacroUtils() {
    }

    /**
     * An empty map here; Confluence fills this context with its default helpers.
     */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
