/*
 * Wraps a Confluence macro in a license check. Both execute entry points end in the XHTML variant,
 * which runs the subclass's doExecute only when LicenseUtils reports the plugin as licensed, and
 * otherwise returns the rendered license error HTML. The legacy wiki-renderer entry point adapts
 * its RenderContext into a conversion context. The body and render-mode answers for that renderer
 * come from the subclass's getBodyType and getOutputType.
 */
package de.elvebex.atlassian.licensing.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.elvebex.atlassian.licensing.Config;
import de.elvebex.atlassian.licensing.utils.LicenseUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Confluence Macro Base Class which checks the product license.
 */
public abstract class LicensedMacro extends BaseMacro implements Macro {

	@Autowired
	private PluginLicenseManager pluginLicenseManager;
	
	@Autowired
	private PluginAccessor pluginAccessor;
	
	/**
	 * @see de.elvebex.atlassian.licensing.Config
	 */
	protected String getProductName() {
		return Config.getInstance().getProductName();
	}
	
	/**
	 * Macro's execute implementation (which is called if plugin is licensed).
	 */
	protected abstract String doExecute(Map<String, String> parameters,
			String body, ConversionContext conversionContext) throws MacroExecutionException;
	
	@Override
	public String execute(Map<String, String> parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		
		// When either injected dependency is still null, isLicensed returns true, so doExecute
		// runs without a license check.
		if(LicenseUtils.isLicensed(pluginLicenseManager, pluginAccessor)) {
			return doExecute(parameters, body, conversionContext);
		}
		
		return LicenseUtils.renderLicenseError(pluginLicenseManager, getProductName());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext)
			throws MacroException {
		try {
			// Wrapping the RenderContext lets old-style callers share the same license check and
			// doExecute path.
			return execute(parameters, body, new DefaultConversionContext(renderContext));
		} catch (MacroExecutionException e) {
			// The legacy signature only declares MacroException, so the checked exception is
			// wrapped rather than passed through.
			throw new MacroException(e);
		}
	}

	@Override
	public boolean hasBody() {
		return !Macro.BodyType.NONE.equals(getBodyType());
	}

	@Override
	public RenderMode getBodyRenderMode() {
		// Inline output takes precedence, so an inline macro gets RenderMode.INLINE even with a
		// rich-text body; otherwise a rich-text body maps to ALL and any other body type to
		// NO_RENDER.
		return Macro.OutputType.INLINE.equals(getOutputType()) ? RenderMode.INLINE : Macro.BodyType.RICH_TEXT.equals(getBodyType()) ? RenderMode.ALL : RenderMode.NO_RENDER;
	}
	
	/**
	 * Set Plugin license manager (.e.g via Spring)
	 */
	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	/**
	 * Set Plugin accessor (.e.g via Spring)
	 */
	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}
	
}
