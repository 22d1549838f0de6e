// Stand-in for the plug-in framework's plugin-info: its params.
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginInformation {

    private final Map<String, String> parameters = new HashMap<>();

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
