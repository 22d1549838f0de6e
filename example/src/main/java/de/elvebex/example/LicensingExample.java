/*
 * Drives four licensed entry points of the licensing library over one in-memory plugin accessor
 * and licence manager: a helper, an action, a space-admin action and a macro. For each it prints
 * whether it counts as licensed together with its licence error HTML, or for the macro its output.
 * The helper receives both collaborators through its constructor, and the other three through
 * setters before their first use.
 */
package de.elvebex.example;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.renderer.RenderContext;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.elvebex.atlassian.licensing.Config;
import de.elvebex.atlassian.licensing.confluence.action.LicensedAction;
import de.elvebex.atlassian.licensing.confluence.action.LicensedSpaceAdminAction;
import de.elvebex.atlassian.licensing.confluence.helper.LicensedHelper;
import de.elvebex.atlassian.licensing.confluence.macro.LicensedMacro;

import java.util.HashMap;
import java.util.Map;

/**
 * The licensing library on the stand-in host, for a plug-in whose plugin-info enables licensing.
 * The Marketplace stand-in answers that the plug-in has no licence.
 */
public class LicensingExample {

    /**
     * One key names both the registered plugin and the plug-in the licence manager answers for.
     */
    private static final String PLUGIN_KEY = "de.elvebex.example.licensed";

    /**
     * A macro that shows its body once the plug-in is licensed.
     */
    static class GreetingMacro extends LicensedMacro {

        @Override
        protected String doExecute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
            return "<p>Hello, " + body + "</p>";
        }

        @Override
        public Macro.BodyType getBodyType() {
            return Macro.BodyType.PLAIN_TEXT;
        }

        @Override
        public Macro.OutputType getOutputType() {
            return Macro.OutputType.BLOCK;
        }
    }

    public static void main(String[] args) throws Exception {
        // Set on the shared Config instance first, before any licensed object is created or
        // queried.
        Config.getInstance().setProductName("Licensing Example");
        PluginInformation pluginInformation = new PluginInformation();
        pluginInformation.addParameter("atlassian-licensing-enabled", "true");
        PluginAccessor pluginAccessor = new PluginAccessor();
        pluginAccessor.addPlugin(new Plugin(PLUGIN_KEY, pluginInformation));
        PluginLicenseManager pluginLicenseManager = new PluginLicenseManager(PLUGIN_KEY);

        LicensedHelper helper = new LicensedHelper(pluginLicenseManager, pluginAccessor);
        System.out.println("LicensedHelper: isLicensed " + helper.isLicensed() + "\n" + helper.getLicenseErrorHtml());

        LicensedAction action = new LicensedAction();
        action.setPluginLicenseManager(pluginLicenseManager);
        action.setPluginAccessor(pluginAccessor);
        System.out.println("LicensedAction: isLicensed " + action.isLicensed() + "\n" + action.getLicenseErrorHtml());

        LicensedSpaceAdminAction spaceAdminAction = new LicensedSpaceAdminAction();
        spaceAdminAction.setPluginLicenseManager(pluginLicenseManager);
        spaceAdminAction.setPluginAccessor(pluginAccessor);
        System.out.println("LicensedSpaceAdminAction: isLicensed " + spaceAdminAction.isLicensed() + "\n" + spaceAdminAction.getLicenseErrorHtml());

        GreetingMacro macro = new GreetingMacro();
        macro.setPluginLicenseManager(pluginLicenseManager);
        macro.setPluginAccessor(pluginAccessor);
        // Calls the execute overload that takes a RenderContext rather than a ConversionContext;
        // the empty map means no parameters, and world is the body.
        System.out.println("GreetingMacro:\n" + macro.execute(new HashMap<>(), "world", new RenderContext()));
    }
}
