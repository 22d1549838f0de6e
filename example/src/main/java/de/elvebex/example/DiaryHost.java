/*
 * Runs the diary plug-in outside Confluence. main builds in-memory host components, three users
 * and one page, reads the plug-in's key and modules from atlassian-plugin.xml, and registers the
 * components in ContainerManager before it creates the plug-in's Spring context from
 * MainSpringConfig. That context builds the macro and supplies the @Path beans for Jersey. One
 * Jetty context serves the REST resources, the plug-in servlet and two PageServlet instances that
 * render the stored page for view and for PDF export, all behind a filter that sets the current
 * user for each request.
 */
package de.elvebex.example;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.elvebex.confluence.plugins.diary.config.MainSpringConfig;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does Confluence's part for the diary plug-in, and no more: sets up the stand-in host's
 * components, users and one page, starts the plug-in from its descriptor and serves it over HTTP.
 */
public class DiaryHost {

    static final long PAGE_ID = 1001;
    /**
     * Storage body with a single diary macro: a title parameter, an empty rich-text body and macro
     * id diary-1, which PageServlet passes on as the macroDefinition property.
     */
    static final String PAGE_BODY = "<p>The team's diary.</p>"
            + "<ac:structured-macro ac:name=\"diary\" ac:schema-version=\"1\" ac:macro-id=\"diary-1\">"
            + "<ac:parameter ac:name=\"title\">Team diary</ac:parameter>"
            + "<ac:rich-text-body></ac:rich-text-body></ac:structured-macro>";

    public static void main(String[] args) throws Exception {
        PageManager pageManager = new PageManager();
        PermissionManager permissionManager = new PermissionManager();
        UserAccessor userAccessor = new UserAccessor();
        AccessModeService accessModeService = new AccessModeService();
        // Boolean.getBoolean is true only when the system property readonly equals true, ignoring
        // case, so -Dreadonly=true starts the host read-only.
        accessModeService.setReadOnlyAccessModeEnabled(Boolean.getBoolean("readonly"));
        PageTemplateManager pageTemplateManager = new PageTemplateManager();
        pageTemplateManager.addPageTemplate(new PageTemplate(1, "<p><strong>Done today:</strong></p>"));

        // alice and bob may view and edit, carol may only view; each name is also the user key
        // that the Basic authentication filter looks up.
        addUser(userAccessor, permissionManager, "alice", "Alice Example", true);
        addUser(userAccessor, permissionManager, "bob", "Bob Example", true);
        addUser(userAccessor, permissionManager, "carol", "Carol Example", false);

        ContentEntityObject page = new ContentEntityObject();
        page.setId(PAGE_ID);
        page.setTitle("Team diary");
        page.setBodyAsString(PAGE_BODY);
        pageManager.addPage(page);

        // The plug-in as its descriptor declares it.
        org.w3c.dom.Element descriptor;
        // Read from the classpath root; a missing resource gives a null stream, on which
        // DocumentBuilder.parse throws IllegalArgumentException.
        try (InputStream in = DiaryHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String pluginKey = descriptor.getAttribute("key");
        // child takes the first element of that tag anywhere under the root, so the first resource
        // element in the descriptor must carry the i18n location; a missing tag gives null.
        org.w3c.dom.Element i18n = child(descriptor, "resource");
        org.w3c.dom.Element macroModule = child(descriptor, "xhtml-macro");
        org.w3c.dom.Element servletModule = child(descriptor, "servlet");
        org.w3c.dom.Element restModule = child(descriptor, "rest");

        ContainerManager.registerComponent("pageManager", pageManager);
        ContainerManager.registerComponent("mergerManager", new MergerManager());
        ContainerManager.registerComponent("permissionManager", permissionManager);
        ContainerManager.registerComponent("velocityHelperService", new VelocityHelperService());
        ContainerManager.registerComponent("userAccessor", userAccessor);
        ContainerManager.registerComponent("eventPublisher", new EventPublisher());
        ContainerManager.registerComponent("accessModeService", accessModeService);
        ContainerManager.registerComponent("formatConverter", new FormatConverter());
        ContainerManager.registerComponent("pageBuilderService", new PageBuilderService());
        ContainerManager.registerComponent("pageTemplateManager", pageTemplateManager);
        ContainerManager.registerComponent("i18nResolver", new I18nResolver(i18n.getAttribute("location")));
        ContainerManager.registerComponent("pluginLicenseManager", new PluginLicenseManager(pluginKey));

        // This constructor registers MainSpringConfig and refreshes the context at once, so the
        // plug-in's beans are created here, after the components are already in ContainerManager.
        AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext(MainSpringConfig.class);
        // The macro is not a bean of the context: createBean builds a new instance of the class
        // the xhtml-macro module names and autowires it from the context.
        Macro macro = (Macro) plugin.getAutowireCapableBeanFactory().createBean(Class.forName(macroModule.getAttribute("class")));
        // Only @Path beans whose class lies exactly in the rest module's package are served;
        // classes in subpackages fail the equals test.
        String restPackage = child(restModule, "package").getTextContent().trim();
        ResourceConfig rest = new ResourceConfig();
        plugin.getBeansWithAnnotation(Path.class).values().stream()
                .filter(resource -> resource.getClass().getPackageName().equals(restPackage))
                .forEach(rest::registerInstances);

        ServletContextHandler context = new ServletContextHandler("/");
        // Runs for every path on REQUEST dispatch only, so each incoming request gets its user set
        // and cleared once.
        context.addFilter(new FilterHolder(basicAuthentication(userAccessor)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ServletContainer(rest)),
                "/rest" + restModule.getAttribute("path") + "/" + restModule.getAttribute("version") + "/*");
        // Built by its public no-argument constructor, outside Spring, so it gets no autowiring;
        // it is served under /plugins/servlet plus the module's url-pattern.
        context.addServlet(new ServletHolder((HttpServlet) Class.forName(servletModule.getAttribute("class")).getConstructor().newInstance()),
                "/plugins/servlet" + child(servletModule, "url-pattern").getTextContent().trim());
        // The two page servlets differ only in the output type set on each page context: display
        // for the view URL, pdf for the PDF export URL.
        context.addServlet(new ServletHolder(new PageServlet(pageManager, macro, "display")), "/pages/viewpage.action");
        context.addServlet(new ServletHolder(new PageServlet(pageManager, macro, "pdf")), "/spaces/flyingpdf/pdfpageexport.action");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets Jetty pick a free port, which getLocalPort below reports once the server has
        // started.
        connector.setPort(Integer.getInteger("port", 8090));
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        System.out.println("Diary host serves plug-in " + pluginKey + " on http://127.0.0.1:" + connector.getLocalPort()
                + "/pages/viewpage.action?pageId=" + PAGE_ID + (accessModeService.isReadOnlyAccessModeEnabled() ? " (read-only)" : ""));
        server.join();
    }

    /**
     * Key and name are both the given name; every user may view, and only a user with canEdit may
     * also edit.
     */
    private static void addUser(UserAccessor userAccessor, PermissionManager permissionManager, String name, String fullName, boolean canEdit) {
        ConfluenceUser user = new ConfluenceUser(new UserKey(name), name, fullName, name + "@example.org");
        userAccessor.addUser(user);
        permissionManager.grant(user, Permission.VIEW);
        if (canEdit) {
            permissionManager.grant(user, Permission.EDIT);
        }
    }

    private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String tagName) {
        return (org.w3c.dom.Element) parent.getElementsByTagName(tagName).item(0);
    }

    /**
     * The user named in HTTP Basic authentication is the request's user; the password is not
     * checked. Without it the request is anonymous.
     */
    private static Filter basicAuthentication(UserAccessor userAccessor) {
        return (request, response, chain) -> {
            String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            ConfluenceUser user = null;
            // The scheme must be exactly Basic followed by a space; substring(6) drops those six
            // characters.
            if (authorization != null && authorization.startsWith("Basic ")) {
                String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
                // The name is the text before the first colon, or all of it when there is no
                // colon: alice:anything names alice.
                user = userAccessor.getUserByKey(new UserKey(credentials.split(":", 2)[0]));
            }
            // Null for anonymous requests; it is cleared in finally so a pooled Jetty thread never
            // carries a user into the next request, even when the chain throws.
            AuthenticatedUserThreadLocal.set(user);
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        };
    }

    /**
     * A page's storage body with each diary macro replaced by what the macro renders.
     */
    static class PageServlet extends HttpServlet {

        private final PageManager pageManager;
        private final Macro macro;
        private final String outputType;

        PageServlet(PageManager pageManager, Macro macro, String outputType) {
            this.pageManager = pageManager;
            this.macro = macro;
            this.outputType = outputType;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Long.parseLong throws NumberFormatException when pageId is absent or is not a
            // decimal number.
            ContentEntityObject page = pageManager.getById(Long.parseLong(request.getParameter("pageId")));
            if (page == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The XML parser keeps the storage markup as written instead of wrapping it in an HTML
            // document, so storage.html() below is just the page body.
            Document storage = Jsoup.parse(page.getBodyAsString(), "", Parser.xmlParser());
            // Matches every element whose ac:name is exactly diary, at any depth; the list is
            // collected before the loop, so removing elements does not disturb it.
            for (Element element : storage.getElementsByAttributeValue("ac:name", "diary")) {
                Map<String, String> parameters = new HashMap<>();
                Element body = null;
                // Only direct children count: a repeated parameter name keeps its last value, and
                // the last ac:rich-text-body becomes the body.
                for (Element child : element.children()) {
                    if (child.tagName().equals("ac:parameter")) {
                        parameters.put(child.attr("ac:name"), child.text());
                    } else if (child.tagName().equals("ac:rich-text-body")) {
                        body = child;
                    }
                }
                PageContext pageContext = page.toPageContext();
                pageContext.setOutputType(outputType);
                DefaultConversionContext conversionContext = new DefaultConversionContext(pageContext);
                conversionContext.setProperty("macroDefinition", new MacroDefinition(MacroId.fromString(element.attr("ac:macro-id"))));
                try {
                    // The output is inserted before the macro element while that element is still
                    // in the tree, then the element is removed, so the output takes its place;
                    // with no body element the body string is empty.
                    element.before(macro.execute(parameters, body == null ? "" : body.html(), conversionContext));
                } catch (MacroExecutionException e) {
                    // This override declares only IOException, so the checked macro failure is
                    // wrapped in one.
                    throw new IOException(e);
                }
                element.remove();
            }
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<html><head><title>" + page.getTitle() + "</title></head><body>" + storage.html() + "</body></html>");
        }
    }
}
