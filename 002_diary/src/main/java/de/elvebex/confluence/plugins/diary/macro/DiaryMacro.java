/*
 * Confluence macro that renders a diary. It first checks the plugin license and renders an error
 * template when the check fails. For PDF output it reduces the rich-text body to its first table.
 * Otherwise it requires web resources, records the read-only state in the parameters and hands
 * rendering to DiaryRenderer. Lombok's generated constructor takes the six dependencies in field
 * order.
 */
package de.elvebex.confluence.plugins.diary.macro;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.elvebex.confluence.plugins.diary.html.DiaryRenderer;
import de.elvebex.confluence.plugins.diary.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@RequiredArgsConstructor
public class DiaryMacro implements Macro {

    private final PageBuilderService pageBuilderService;
    private final PageTemplateManager pageTemplateManager;
    private final FormatConverter formatConverter;

    private final AccessModeService accessModeService;

    private final PluginLicenseManager pluginLicenseManager;  
    private final VelocityHelperService velocityHelperService;

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {

    	String result;

    	if (!isLicensed()) {
    	    result = velocityHelperService.getRenderedTemplate(
                    "/diary/templates/license-error.vm",
                    new HashMap<>()
            );
        } else {
            if ("pdf".equalsIgnoreCase(conversionContext.getOutputType())) {
                result = renderDiaryForPdf(parameters, body);
            } else {
                // require resources
                ResourceUtil.requireCorrectResources(pageBuilderService, parameters);
                // add read-only attribute to parameters
                parameters.put("read-only", String.valueOf(accessModeService.isReadOnlyAccessModeEnabled()));
                // DiaryRenderer reads the read-only entry added just above, so that put must stay
                // before this call.
                result = new DiaryRenderer(parameters, body, conversionContext, pageTemplateManager, formatConverter).render();
            }
        }

        return result;
    }

    private String renderDiaryForPdf(Map<String, String> parameters, String body) {
        String renderedDiary = "";
        // Only the first table in the body is kept and any other content is dropped. A body
        // without tables yields an empty string.
        final Document diaryBody = Jsoup.parse(body);
        final Elements tables = diaryBody.getElementsByTag("table");
        if (tables.size() > 0) {
            // remove last cell of each table row
            final Element entriesTable = tables.get(0);
            // Each child of the first tbody is treated as a row and loses its last cell, so that
            // column does not appear in the PDF.
            final Elements tableRows = entriesTable.getElementsByTag("tbody").first().children();
            tableRows.forEach(tableRow -> tableRow.children().last().remove());
            // store the rendered diary
            renderedDiary = entriesTable.toString();
        }
        return renderedDiary;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    private boolean isLicensed() {
        // Licensed only when a license is present and it reports no error. The license Option and
        // its error Option are both checked with isDefined, and get() is reached only after the
        // first check passes.
        return (this.pluginLicenseManager.getLicense().isDefined()) && (!this.pluginLicenseManager.getLicense().get().getError().isDefined());
    }
}
