package de.elvebex.atlassian.licensing.confluence.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.elvebex.atlassian.licensing.Config;
import de.elvebex.atlassian.licensing.utils.LicenseUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Confluence Action Base Class which checks the product license.
 */
public class LicensedAction extends ConfluenceActionSupport {

	@Autowired
	private PluginLicenseManager pluginLicenseManager;
	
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
	
	/**
	 * Set Plugin license manager (.e.g via Spring)
	 */
	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}
	
}
