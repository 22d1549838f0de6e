/*
 * Decides whether the plugin counts as licensed and, when it does not, renders an HTML explanation
 * from a Velocity template. Callers pass in Spring-injected managers that may still be null, and
 * both paths tolerate that. renderLicenseError expects to run only after a failed check, because a
 * present license without an error makes it throw.
 */
package de.elvebex.atlassian.licensing.utils;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {

	private static final Logger log = LoggerFactory.getLogger(LicenseUtils.class);

	/**
	 * PluginLicenseManager <b>may be null during startup</b>.
	 *
	 * @param pluginLicenseManager license manager injected by Spring
	 * @param pluginAccessor plugin accessor injected by Spring
	 * @return <code>true</code> if the check is skipped or the license has no error
	 */
	public static boolean isLicensed(PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor) {

		// A null manager or accessor ends the check with true, so content is served while
		// dependencies are unavailable instead of showing a license error.
		if (pluginLicenseManager == null) {
			log.warn("License check failed because pluginLicenseManager could not be retrieved. Skipping.");
			return true;
		}

		if (pluginAccessor == null) {
			log.warn("License check failed because pluginAccessor could not be retrieved. Skipping.");
			return true;
		}

		String pluginKey = pluginLicenseManager.getPluginKey();

		// The plugin is looked up by the key that the license manager reports.
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);

		// skip the check when licensing is disabled for the plugin
		if (!isLicensingEnabled(plugin)) {
			return true;
		}

		// There are three outcomes: no license gives false, a license carrying any LicenseError
		// gives false, and only a license with no error gives true.
		if (pluginLicenseManager.getLicense().isDefined()) {
			PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
			if (pluginLicense.getError().isDefined()) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static boolean isLicensingEnabled(Plugin plugin) {
		// Licensing counts as enabled only when the descriptor parameter
		// atlassian-licensing-enabled equals the exact string "true". A missing map, a missing
		// key, or a value such as "TRUE" or "yes" all yield false.
		Map<String, String> parameters = plugin.getPluginInformation().getParameters();

		return parameters != null &&
				parameters.get("atlassian-licensing-enabled") != null &&
				parameters.get("atlassian-licensing-enabled").equals("true");
	}

	/**
	 * <code>PluginLicenseManager</code> may be null during startup.
	 *
	 * @param pluginLicenseManager license manager injected by Spring
	 * @return <code>null</code> if there is no license
	 */
	public static PluginLicense getLicense(PluginLicenseManager pluginLicenseManager) {
		if (pluginLicenseManager == null) {
			log.warn("getLicense failed because PluginLicenseManager could not be retrieved.");
			return null;
		}
		// Unwraps the UPM Option into null so callers can test with a plain null check.
		if (pluginLicenseManager.getLicense().isDefined()) {
			return pluginLicenseManager.getLicense().get();
		}
		return null;
	}

	public static String renderLicenseError(PluginLicenseManager pluginLicenseManager, String productName) {

		// A null license comes either from a null manager or from an undefined license, and both
		// render as noLicense.
		PluginLicense license = getLicense(pluginLicenseManager);
		LicenseManager licenseManager = LicenseManager.getInstance();
		Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

		// The template receives productName, an errorType key and, for some types, extra values.
		// For example, USER_MISMATCH with a plugin limit of 25 puts userMismatch, a
		// pluginLicenseUserLimit of 25 and the Confluence license's user count.
		velocityContext.put("productName", productName);

		if (license == null) {
			velocityContext.put("errorType", "noLicense");
		} else if (license.getError().isDefined()) {
			LicenseError error = license.getError().get();
			if (LicenseError.EXPIRED.equals(error)) {
				velocityContext.put("errorType", "expired");
			} else if (LicenseError.TYPE_MISMATCH.equals(error)){
				// Type and user mismatch details need the host's own license. When none is
				// registered under CONF, or the plugin license has no user limit, the message
				// falls back to generic.
				License confluenceLicense = licenseManager.getLicense("CONF");
				if (confluenceLicense != null) {
					velocityContext.put("errorType", "typeMismatch");
					velocityContext.put("licenseType", confluenceLicense.getLicenseType().getNiceName());
				} else {
					velocityContext.put("errorType", "generic");
				}
			} else if (LicenseError.USER_MISMATCH.equals(error)){
				License confluenceLicense = licenseManager.getLicense("CONF");
				if (confluenceLicense != null && license.getMaximumNumberOfUsers().isDefined()) {
					velocityContext.put("errorType", "userMismatch");
					velocityContext.put("pluginLicenseUserLimit", license.getMaximumNumberOfUsers().get());
					velocityContext.put("licenseUserLimit", confluenceLicense.getUsers());
				} else {
					velocityContext.put("errorType", "generic");
				}
			} else if (LicenseError.VERSION_MISMATCH.equals(error)){
				velocityContext.put("errorType", "versionMismatch");
				velocityContext.put("version", GeneralUtil.getVersionNumber());
			} else {
				velocityContext.put("errorType", "generic");
			}
		} else {
			// Reaching here means a license exists with no error, which isLicensed treats as
			// licensed, so callers must render only after a failed check.
			throw new RuntimeException("No error to render");
		}

		return VelocityUtils.getRenderedTemplate("de/elvebex/atlassian/licensing/templates/license-error.vm", velocityContext);
	}

}
