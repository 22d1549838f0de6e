/*
 * Confluence macro that turns a diary body into either a plain table for PDF export or the
 * interactive diary view. For PDF output it strips the last cell from each row of the body's first
 * table. For every other output it requests web resources and records in the parameter map whether
 * Confluence is in read-only access mode. It then delegates the markup to DiaryRenderer.
 */
package de.elvebex.confluence.plugins.diary.macro;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.elvebex.atlassian.licensing.confluence.macro.LicensedMacro;
import de.elvebex.confluence.plugins.diary.html.DiaryRenderer;
import de.elvebex.confluence.plugins.diary.util.ResourceUtil;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

public class DiaryMacro extends LicensedMacro {

	private final PageBuilderService pageBuilderService;
	private final PageTemplateManager pageTemplateManager;
	private final FormatConverter formatConverter;
	private final AccessModeService accessModeService;

	@Autowired
	public DiaryMacro(
			@ComponentImport PageBuilderService pageBuilderService,
			@ComponentImport PluginLicenseManager pluginLicenseManager,
			@ComponentImport PluginAccessor pluginAccessor,
			@ComponentImport PageTemplateManager pageTemplateManager,
			@ComponentImport FormatConverter formatConverter,
			@ComponentImport AccessModeService accessModeService) {

		this.pageBuilderService = pageBuilderService;
		this.pageTemplateManager = pageTemplateManager;
		this.formatConverter = formatConverter;
		this.accessModeService = accessModeService;

		// The license manager and plugin accessor go to the base class setters rather than to
		// fields of this class.
		this.setPluginLicenseManager(pluginLicenseManager);
		this.setPluginAccessor(pluginAccessor);
	}

	/**
	 * Product name handed to the LicensedMacro base class.
	 */
	@Override
	protected String getProductName() {
		return "Diary for Confluence";
	}

	@Override
	protected String doExecute(
			Map<String, String> parameters,
			String body,
			ConversionContext conversionContext) throws MacroExecutionException {

		// PDF export skips resource loading and the renderer, returning static table markup only.
		if ("pdf".equalsIgnoreCase(conversionContext.getOutputType())) {
			return this.renderDiaryForPdf(parameters, body);
		}

		ResourceUtil.requireCorrectResources(this.pageBuilderService, parameters);
		// Overwrites any user-supplied read-only value with the current access mode. This must
		// come before the renderer is built, because its constructor reads the key.
		parameters.put("read-only", String.valueOf(this.accessModeService.isReadOnlyAccessModeEnabled()));
		return new DiaryRenderer(parameters, body, conversionContext, this.pageTemplateManager, this.formatConverter).render();
	}

	/**
	 * Returns an empty string when the body has no table. Only rows inside the first tbody are
	 * trimmed, so header rows outside it keep all cells; for example, a body row of three cells
	 * keeps its first two.
	 */
	private String renderDiaryForPdf(Map<String, String> parameters, String body) {
		String renderedDiary = "";

		Elements tables = Jsoup.parse(body).getElementsByTag("table");
		if (tables.size() > 0) {
			// Only the first table is used.
			Element entriesTable = tables.get(0);

			Elements tableRows = entriesTable.getElementsByTag("tbody").first().children();
			// Cut off the last cell of each row.
			tableRows.forEach(tableRow -> tableRow.children().last().remove());

			renderedDiary = entriesTable.toString();
		}

		return renderedDiary;
	}

	@Override
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

}
