// Stand-in for the plug-in framework's accessor: the plug-ins the host holds.
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /**
     * Called by the host for each plug-in it loads.
     */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }
}
