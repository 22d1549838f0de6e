// Stand-in for Confluence's base class of actions: it holds the plugin accessor the host hands in.
package com.atlassian.confluence.core;

import com.atlassian.plugin.PluginAccessor;

public class ConfluenceActionSupport {

    protected PluginAccessor pluginAccessor;

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
}
