package de.elvebex.atlassian.licensing.confluence.helper;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.elvebex.atlassian.licensing.Config;
import de.elvebex.atlassian.licensing.utils.LicenseUtils;

/**
 * Confluence Web helper class
 */
public class LicensedHelper {
	
	private final PluginLicenseManager pluginLicenseManager;
	
	private final PluginAccessor pluginAccessor;
	
	/**
	 * 
	 * @param pluginLicenseManager Sets reference to Atlassian's plugin license manager.
	 * @param pluginAccessor Sets reference to Atlassian's plugin accessor.
	 */
	public LicensedHelper(PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor) {
		super();
		this.pluginLicenseManager = pluginLicenseManager;
		this.pluginAccessor = pluginAccessor;
	}

	/**
	 * @see de.elvebex.atlassian.licensing.Config
	 */
	public String getProductName() {
		return Config.getInstance().getProductName();
	}
	
	/**
	 * Check if plugin is licensed.
	 */
	public boolean isLicensed() {
		return LicenseUtils.isLicensed(pluginLicenseManager, pluginAccessor);
	}
	
	/**
	 * Retrieve Error HTML.
	 */
	public String getLicenseErrorHtml() {
		return LicenseUtils.renderLicenseError(pluginLicenseManager, getProductName());
	}
	
}
