/*
 * Builds one shared set of host components and registers each one by name in the container. Only
 * after that does it start the Spring context from the plug-in's configuration, so beans created
 * there can find those components. It also creates three users with differing permissions, and it
 * offers builders for pages holding a diary, for entries tables, for request maps and for licence
 * managers. All of it lives in static fields, and the tests share it through those fields. Tests
 * that change shared state, such as read-only mode or the published events, see each other's
 * effects unless they reset or filter them.
 */
package de.elvebex.confluence.plugins.diary;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.elvebex.confluence.plugins.diary.config.MainSpringConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The stand-in host, set up once per test run because the plug-in caches the components it looks
 * up in static fields.
 */
public final class TestHost {

    /**
     * Used for the licence manager registered in the container and for the ones built by
     * licensed().
     */
    public static final String PLUGIN_KEY = "de.elvebex.confluence.plugins.diary";
    /**
     * page() writes this as the diary's macro id, and the tests address the diary by it when
     * saving, editing or executing the macro.
     */
    public static final String MACRO_ID = "m1";
    /**
     * Five header cells with an empty last one; the REST tests expect exactly this row at the top
     * of a table that a save has newly started.
     */
    public static final String HEADER = "<tr><th>Date</th><th>Time</th><th>Author</th><th>Entry</th><th></th></tr>";

    /**
     * Public so tests can add pages and templates, read published events and toggle read-only mode
     * on the same instances the plug-in uses.
     */
    public static final PageManager pageManager = new PageManager();
    public static final PermissionManager permissionManager = new PermissionManager();
    public static final UserAccessor userAccessor = new UserAccessor();
    public static final EventPublisher eventPublisher = new EventPublisher();
    public static final AccessModeService accessModeService = new AccessModeService();
    public static final PageTemplateManager pageTemplateManager = new PageTemplateManager();
    public static final PageBuilderService pageBuilderService = new PageBuilderService();
    /**
     * Static fields initialise in the order written, so userAccessor and permissionManager above
     * must stay declared before these users, or user() would find them null.
     */
    public static final ConfluenceUser alice = user("alice", true);
    public static final ConfluenceUser bob = user("bob", true);
    /**
     * The only user without edit permission, used for the refusal and can-edit cases.
     */
    public static final ConfluenceUser carol = user("carol", false);
    public static final AnnotationConfigApplicationContext spring;

    /**
     * Starts at zero, so the first page gets id 1; each page() call takes the next number, which
     * keeps page ids distinct across all tests in the run.
     */
    private static final AtomicLong ids = new AtomicLong();

    static {
        // Every component is registered before the Spring context is created at the end of this
        // block, so anything looked up while building beans is already there.
        ContainerManager.registerComponent("pageManager", pageManager);
        ContainerManager.registerComponent("mergerManager", new MergerManager());
        ContainerManager.registerComponent("permissionManager", permissionManager);
        ContainerManager.registerComponent("velocityHelperService", new VelocityHelperService());
        ContainerManager.registerComponent("userAccessor", userAccessor);
        ContainerManager.registerComponent("eventPublisher", eventPublisher);
        ContainerManager.registerComponent("accessModeService", accessModeService);
        ContainerManager.registerComponent("formatConverter", new FormatConverter());
        ContainerManager.registerComponent("i18nResolver", new I18nResolver("i18n/diary"));
        // A plainly constructed manager; the macro bean the container builds with it renders the
        // licence error in the macro test.
        ContainerManager.registerComponent("pluginLicenseManager", new PluginLicenseManager(PLUGIN_KEY));
        ContainerManager.registerComponent("pageBuilderService", pageBuilderService);
        ContainerManager.registerComponent("pageTemplateManager", pageTemplateManager);
        spring = new AnnotationConfigApplicationContext(MainSpringConfig.class);
    }

    private TestHost() {
    }

    /**
     * Builds the user key, username, full name (upper-cased) and email from the name. It adds the
     * user to the accessor, grants view permission always, and grants edit only when canEdit is
     * true.
     */
    private static ConfluenceUser user(String name, boolean canEdit) {
        ConfluenceUser user = new ConfluenceUser(new UserKey(name), name, name.toUpperCase(), name + "@example.org");
        userAccessor.addUser(user);
        permissionManager.grant(user, Permission.VIEW);
        if (canEdit) {
            permissionManager.grant(user, Permission.EDIT);
        }
        return user;
    }

    /**
     * A new page whose diary (macro id m1) has the given rich-text body.
     */
    public static ContentEntityObject page(String diaryBody) {
        // Registers the page with the page manager so the REST resource can find it by id; its
        // title is "Page " followed by that id.
        ContentEntityObject page = new ContentEntityObject();
        page.setId(ids.incrementAndGet());
        page.setTitle("Page " + page.getId());
        // A paragraph before the macro means the diary is not the first thing in the body.
        page.setBodyAsString("<p>Notes</p><ac:structured-macro ac:name=\"diary\" ac:macro-id=\"" + MACRO_ID + "\">"
                + "<ac:rich-text-body>" + diaryBody + "</ac:rich-text-body></ac:structured-macro>");
        pageManager.addPage(page);
        return page;
    }

    /**
     * An entries table holding one row for each content.
     */
    public static String table(String... contents) {
        // Every row gets the same fixed date, time and author, plus an empty fifth cell; with no
        // contents the table holds only the header row.
        return "<table><tbody>" + HEADER + Arrays.stream(contents)
                .map(content -> "<tr><td>2026-12-01</td><td>09:00</td><td>alice</td><td>" + content + "</td><td></td></tr>")
                .collect(Collectors.joining()) + "</tbody></table>";
    }

    /**
     * Reads the arguments in pairs, key then value, so json("a", "1", "b", "2") gives {a=1, b=2}.
     * A repeated key keeps the later value, and an odd count throws on the last key.
     */
    public static Map<String, Object> json(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A Marketplace licence, handed in by test code only.
     */
    public static PluginLicenseManager licensed(LicenseError error) {
        // A licence is always present; a null error means a licence without error, which the macro
        // accepts as valid. The user maximum reported is 10.
        return new PluginLicenseManager(PLUGIN_KEY) {
            @Override
            public Option<PluginLicense> getLicense() {
                return Option.some(new PluginLicense() {
                    @Override
                    public Option<LicenseError> getError() {
                        return error == null ? Option.none() : Option.some(error);
                    }

                    @Override
                    public Option<Integer> getMaximumNumberOfUsers() {
                        return Option.some(10);
                    }
                });
            }
        };
    }
}
