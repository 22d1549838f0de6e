/*
 * Tests the licence checks and the licence error messages against a plugin accessor that holds two
 * plugins: one declaring the licensing-enabled parameter and one without it. A missing licence
 * manager, or a plugin without that parameter, counts as licensed; a licensing-enabled plugin
 * counts as licensed only when its licence carries no error. The message tests strip tags with
 * text() and then compare the wording chosen for each licence error. The last test checks that the
 * helper, action and macro base classes each give back exactly the HTML the utility renders. It
 * also checks that the macro runs its own body once a valid licence is in place.
 */
package de.elvebex.atlassian.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.license.LicenseType;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.renderer.RenderContext;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import de.elvebex.atlassian.licensing.confluence.action.LicensedAction;
import de.elvebex.atlassian.licensing.confluence.action.LicensedSpaceAdminAction;
import de.elvebex.atlassian.licensing.confluence.helper.LicensedHelper;
import de.elvebex.atlassian.licensing.confluence.macro.LicensedMacro;
import de.elvebex.atlassian.licensing.utils.LicenseUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicensingTest {

    /**
     * Key of the plugin registered with the licensing parameter set to "true", so its licence is
     * checked.
     */
    private static final String ENABLED = "licensed.plugin";
    /**
     * Key of the plugin registered with no licensing parameter at all, which the checks treat as
     * licensed whatever its manager says.
     */
    private static final String FREE = "free.plugin";

    /**
     * Filled in the constructor; every licence check below looks up the plugin by the manager's
     * key in this accessor.
     */
    private final PluginAccessor pluginAccessor = new PluginAccessor();

    /**
     * JUnit builds a new instance for each test by default, so this runs again before every test
     * and gives each test its own accessor.
     */
    LicensingTest() {
        // Sets the same product name that the tests pass explicitly to renderLicenseError.
        Config.getInstance().setProductName("Sample App");
        pluginAccessor.addPlugin(plugin(ENABLED, "true"));
        pluginAccessor.addPlugin(plugin(FREE, null));
    }

    /**
     * Only a non-null value adds the parameter, so passing null gives a plugin that lacks the
     * parameter rather than one with an empty value.
     */
    private static Plugin plugin(String key, String licensingEnabled) {
        PluginInformation information = new PluginInformation();
        if (licensingEnabled != null) {
            information.addParameter("atlassian-licensing-enabled", licensingEnabled);
        }
        return new Plugin(key, information);
    }

    /**
     * A Marketplace licence, handed in by test code only.
     */
    private static PluginLicenseManager licensed(String pluginKey, LicenseError error) {
        // The returned manager always reports a licence as present; its error is the given one, or
        // none when error is null.
        return new PluginLicenseManager(pluginKey) {
            @Override
            public Option<PluginLicense> getLicense() {
                return Option.some(new PluginLicense() {
                    @Override
                    public Option<LicenseError> getError() {
                        return error == null ? Option.none() : Option.some(error);
                    }

                    @Override
                    public Option<Integer> getMaximumNumberOfUsers() {
                        // The 25 here is the licence's user count that the user-mismatch message
                        // quotes against the host's 100.
                        return Option.some(25);
                    }
                });
            }
        };
    }

    /**
     * Removes every tag and trims the ends, so "<p>Text</p>\n" becomes "Text"; entities are left
     * as they are.
     */
    private static String text(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }

    @Test
    void isLicensed() {
        // A null manager is treated as licensed, so the check passes without looking at any
        // licence.
        assertTrue(LicenseUtils.isLicensed(null, pluginAccessor));
        // A manager with no licence still passes here, because this plugin does not declare the
        // licensing parameter.
        assertTrue(LicenseUtils.isLicensed(new PluginLicenseManager(FREE), pluginAccessor));
        // With the parameter declared, a plain manager fails; the next test shows its error
        // renders as the not-licensed message.
        assertFalse(LicenseUtils.isLicensed(new PluginLicenseManager(ENABLED), pluginAccessor));
        // A licence that is present but carries an error fails just like a missing one.
        assertFalse(LicenseUtils.isLicensed(licensed(ENABLED, LicenseError.EXPIRED), pluginAccessor));
        assertTrue(LicenseUtils.isLicensed(licensed(ENABLED, null), pluginAccessor));
    }

    @Test
    void rendersEachLicenceError() {
        // A plain manager yields the not-licensed wording, which asks for a licence to be added.
        assertEquals("Sample App is not licensed. Please ask your Confluence administrator to add a licence for it.",
                text(LicenseUtils.renderLicenseError(new PluginLicenseManager(ENABLED), "Sample App")));
        assertEquals("The licence of Sample App has expired. Please ask your Confluence administrator to renew it.",
                text(LicenseUtils.renderLicenseError(licensed(ENABLED, LicenseError.EXPIRED), "Sample App")));
        assertEquals("The licence of Sample App does not cover this Confluence version (1.0-stand-in).",
                text(LicenseUtils.renderLicenseError(licensed(ENABLED, LicenseError.VERSION_MISMATCH), "Sample App")));
        // without the host's own licence, a type or user mismatch can only be reported in general
        assertEquals("The licence of Sample App is not valid. Please ask your Confluence administrator to check it.",
                text(LicenseUtils.renderLicenseError(licensed(ENABLED, LicenseError.TYPE_MISMATCH), "Sample App")));

        // From here on the host has a licence of type Commercial for 100 users, so the same
        // type-mismatch error now names the host's licence type.
        LicenseManager.getInstance().setLicense("CONF", new License(new LicenseType("Commercial"), 100));
        assertEquals("The licence of Sample App does not match the type of this Confluence's licence (Commercial).",
                text(LicenseUtils.renderLicenseError(licensed(ENABLED, LicenseError.TYPE_MISMATCH), "Sample App")));
        // Worked case: the licence reports 25 users and the host licence 100, and both numbers
        // appear in the message.
        assertEquals("The licence of Sample App is for 25 users, but this Confluence is licensed for 100 users.",
                text(LicenseUtils.renderLicenseError(licensed(ENABLED, LicenseError.USER_MISMATCH), "Sample App")));
    }

    @Test
    void licensedBaseClassesShowTheErrorWhenUnlicensed() throws Exception {
        // Reference HTML that each base class below must reproduce exactly, byte for byte.
        PluginLicenseManager unlicensed = new PluginLicenseManager(ENABLED);
        String noLicense = LicenseUtils.renderLicenseError(unlicensed, "Sample App");

        // The helper takes the manager and accessor through its constructor, while the actions and
        // the macro get them through setters.
        LicensedHelper helper = new LicensedHelper(unlicensed, pluginAccessor);
        assertFalse(helper.isLicensed());
        assertEquals(noLicense, helper.getLicenseErrorHtml());

        LicensedAction action = new LicensedAction();
        action.setPluginLicenseManager(unlicensed);
        action.setPluginAccessor(pluginAccessor);
        assertFalse(action.isLicensed());
        assertEquals(noLicense, action.getLicenseErrorHtml());

        // Only the positive case is checked for the space-admin action: a licence without error
        // makes it report licensed.
        LicensedSpaceAdminAction spaceAdminAction = new LicensedSpaceAdminAction();
        spaceAdminAction.setPluginLicenseManager(licensed(ENABLED, null));
        spaceAdminAction.setPluginAccessor(pluginAccessor);
        assertTrue(spaceAdminAction.isLicensed());

        // Wrapping the body in a paragraph makes the macro's own output easy to tell apart from
        // the licence error HTML.
        LicensedMacro macro = new LicensedMacro() {
            @Override
            protected String doExecute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
                return "<p>" + body + "</p>";
            }

            @Override
            public Macro.BodyType getBodyType() {
                return Macro.BodyType.RICH_TEXT;
            }

            @Override
            public Macro.OutputType getOutputType() {
                return Macro.OutputType.BLOCK;
            }
        };
        macro.setPluginAccessor(pluginAccessor);
        macro.setPluginLicenseManager(unlicensed);
        // Unlicensed, execute returns the error HTML instead of calling doExecute.
        assertEquals(noLicense, macro.execute(new HashMap<>(), "body", new RenderContext()));
        // Swapping the manager on the same instance changes the outcome, so the licence is read
        // when execute runs, not when the setter is called.
        macro.setPluginLicenseManager(licensed(ENABLED, null));
        assertEquals("<p>body</p>", macro.execute(new HashMap<>(), "body", new RenderContext()));
    }
}
