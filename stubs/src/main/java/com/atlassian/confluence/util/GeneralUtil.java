// Stand-in for Confluence's GeneralUtil.
package com.atlassian.confluence.util;

public class GeneralUtil {

    private GeneralUtil() {
    }

    /**
     * The version of this stand-in host.
     */
    public static String getVersionNumber() {
        return "1.0-stand-in";
    }
}
