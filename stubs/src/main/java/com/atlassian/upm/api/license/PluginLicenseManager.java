// Stand-in for UPM's licence manager: the Marketplace licence. It always answers that the plug-in
// has no licence.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {

    private final String pluginKey;

    public PluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
