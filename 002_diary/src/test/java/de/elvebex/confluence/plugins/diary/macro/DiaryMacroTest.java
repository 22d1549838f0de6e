/*
 * Builds the diary macro directly from the shared host components and a chosen licence manager,
 * runs it against a fresh page with a two-entry table and parses the output with Jsoup. The
 * display output is a div whose data attributes come from the macro parameters and their defaults.
 * Whether it is editable depends on the user's edit permission, on a macro id being present and on
 * read-only mode. PDF output gets the entries table without its last column. Read-only mode lives
 * on a shared service, so it is switched off after every test.
 */
package de.elvebex.confluence.plugins.diary.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;

import de.elvebex.confluence.plugins.diary.TestHost;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiaryMacroTest {

    /**
     * Two rows; the same string is stored in the page and passed as the macro body to execute.
     */
    private final String body = TestHost.table("<p>one</p>", "<p>two</p>");
    /**
     * Each test instance creates its own page, so every test sees a new page id.
     */
    private final ContentEntityObject page = TestHost.page(body);

    /**
     * Read-only mode is set on a service shared with the other test classes, so it is reset after
     * each test.
     */
    @AfterEach
    void leaveReadWrite() {
        TestHost.accessModeService.setReadOnlyAccessModeEnabled(false);
    }

    private static DiaryMacro licensedMacro() {
        return macro(TestHost.licensed(null));
    }

    /**
     * All arguments are shared host components except the licence manager, which each test
     * chooses.
     */
    private static DiaryMacro macro(PluginLicenseManager licenseManager) {
        return new DiaryMacro(TestHost.pageBuilderService, TestHost.pageTemplateManager, new FormatConverter(),
                TestHost.accessModeService, licenseManager, new VelocityHelperService());
    }

    private String execute(DiaryMacro macro, String outputType, Map<String, String> parameters) {
        return execute(macro, outputType, parameters, MacroId.fromString(TestHost.MACRO_ID));
    }

    /**
     * The page context carries the output type ("display" or "pdf"). The conversion context
     * carries a macro definition whose id may be null. The parameters are copied into a HashMap,
     * so the macro gets a mutable map even when a test passes Map.of().
     */
    private String execute(DiaryMacro macro, String outputType, Map<String, String> parameters, MacroId macroId) {
        PageContext pageContext = page.toPageContext();
        pageContext.setOutputType(outputType);
        DefaultConversionContext context = new DefaultConversionContext(pageContext);
        context.setProperty("macroDefinition", new MacroDefinition(macroId));
        return macro.execute(new HashMap<>(parameters), body, context);
    }

    @Test
    void withoutAValidLicenceItRendersTheLicenceError() {
        // A bean created by the Spring factory gets the plainly constructed licence manager
        // registered in the host, and that alone is enough to produce the licence error.
        DiaryMacro hostsMacro = TestHost.spring.getAutowireCapableBeanFactory().createBean(DiaryMacro.class);

        assertTrue(execute(hostsMacro, "display", Map.of()).contains("has no valid licence"));
        assertTrue(execute(macro(TestHost.licensed(LicenseError.EXPIRED)), "display", Map.of()).contains("has no valid licence"));
    }

    @Test
    void displayRendersTheDiary() {
        AuthenticatedUserThreadLocal.set(TestHost.alice);
        // The stored template has surrounding spaces; the expected output below is the trimmed
        // "<p>Template</p>".
        TestHost.pageTemplateManager.addPageTemplate(new PageTemplate(5, "  <p>Template</p> "));

        Element diary = Jsoup.parse(execute(licensedMacro(), "display",
                Map.of("title", "Log", "templateid", "5", "order", "ascending"))).selectFirst("div.diary");

        // Only title, template id and order are passed, so time, style, entries per page and page
        // version below show the defaults; no data-use-template attribute is written.
        assertEquals("diary-" + TestHost.MACRO_ID, diary.id());
        assertEquals("ascending", diary.attr("data-order"));
        assertEquals("true", diary.attr("data-time"));
        assertEquals("simple", diary.attr("data-style"));
        assertEquals("all", diary.attr("data-entries-per-page"));
        assertEquals("true", diary.attr("data-can-edit"));
        assertEquals(String.valueOf(page.getId()), diary.attr("data-page-id"));
        assertEquals("1", diary.attr("data-page-version"));
        assertFalse(diary.hasAttr("data-use-template"));
        assertEquals("Log", diary.selectFirst("h2").text());
        // td:eq(3) picks the fourth data cell of each row; the header row uses th cells, so only
        // the two entries count.
        assertEquals(2, diary.select("div.diary-entries table tr td:eq(3)").size());
        assertEquals("<p>Template</p>", diary.selectFirst("div.diary-entry-template").html());
        // The style value is part of the web resource context required for the page.
        assertTrue(TestHost.pageBuilderService.assembler().resources().getRequiredContexts().contains("diary-macro-simple"));
    }

    @Test
    void diaryCanOnlyBeEditedByEditorsOutsideReadOnlyMode() {
        AuthenticatedUserThreadLocal.set(TestHost.carol);
        // A user without edit permission gets data-can-edit "false".
        assertEquals("false", Jsoup.parse(execute(licensedMacro(), "display", Map.of())).selectFirst("div.diary").attr("data-can-edit"));

        AuthenticatedUserThreadLocal.set(TestHost.alice);
        // With no macro id, the element id falls back to NO_MACRO_ID and the diary is not
        // editable, even for a user who may edit.
        Element withoutMacroId = Jsoup.parse(execute(licensedMacro(), "display", Map.of(), null)).selectFirst("div.diary");
        assertEquals("diary-NO_MACRO_ID", withoutMacroId.id());
        assertEquals("false", withoutMacroId.attr("data-can-edit"));

        // Read-only mode turns editing off even for a user who has edit permission.
        TestHost.accessModeService.setReadOnlyAccessModeEnabled(true);
        assertEquals("false", Jsoup.parse(execute(licensedMacro(), "display", Map.of())).selectFirst("div.diary").attr("data-can-edit"));
    }

    @Test
    void pdfGetsTheFirstTableWithoutItsLastColumn() {
        // The first table has three rows (header plus two entries), and each row keeps four cells
        // once the last column is gone.
        Element table = Jsoup.parse(execute(licensedMacro(), "pdf", Map.of())).selectFirst("table");

        assertEquals(3, table.select("tr").size());
        table.select("tr").forEach(row -> assertEquals(4, row.children().size()));
        // Row 2 is the second entry, and its cell 3 holds that entry's text.
        assertEquals("two", table.select("tr").get(2).child(3).text());
    }
}
