/*
 * Builds the Velocity context for one diary macro instance and renders it through the diary
 * template. The constructor fills the context with the macro ID, the body and the entry template
 * as unescaped markup, plus an optional title. It also adds a list of HTML data attributes taken
 * from macro parameters, with defaults where a parameter is absent. render() then merges that
 * context into the template. The "read-only" key is read here, so it must already be in the
 * parameter map when the renderer is built.
 */
package de.elvebex.confluence.plugins.diary.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import de.elvebex.confluence.plugins.diary.util.ConversionContextUtil;
import de.elvebex.confluence.plugins.diary.util.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiaryRenderer {

	/**
	 * Holds every value the template sees; it starts from Confluence's default macro context and
	 * is only added to afterwards.
	 */
	private final Map<String, Object> contextMap;
	/**
	 * Ordered list of finished attribute strings. The context refers to this same list, so
	 * attributes added through addDataAttribute after construction still reach render().
	 */
	private final List<HtmlStringWrapper> dataAttributes = new ArrayList<>();

	public DiaryRenderer(
			Map<String, String> parameters,
			String body,
			ConversionContext conversionContext,
			PageTemplateManager pageTemplateManager,
			FormatConverter formatConverter) {

		this.contextMap = MacroUtils.defaultVelocityContext();

		String macroID = ConversionContextUtil.getMacroID(conversionContext);
		// A placeholder keeps the template's id non-null when no macro ID can be found.
		this.contextMap.put("id", macroID == null ? "NO_MACRO_ID" : macroID);
		this.contextMap.put("macroBody", new HtmlStringWrapper(body));

		String templateId = parameters.get("templateid");
		String entryTemplate = ConversionContextUtil.getTemplateInEditorFormat(templateId, conversionContext, pageTemplateManager, formatConverter);
		this.contextMap.put("entryTemplate", new HtmlStringWrapper(entryTemplate));

		String title = parameters.get("title");
		if (title != null) {
			this.contextMap.put("title", title);
		}

		// Check edit permissions.
		Boolean userHasPageEditPermission = macroID != null && Permissions.canCurrentUserEdit(conversionContext.getEntity());
		// Boolean.valueOf(null) is false, so an absent read-only flag does not by itself block
		// editing.
		Boolean confluenceIsInReadOnlyMode = Boolean.valueOf(parameters.get("read-only"));
		Boolean diaryCanBeEdited = userHasPageEditPermission && !confluenceIsInReadOnlyMode;

		// Absent parameters fall back to the third argument; for example a missing order yields
		// data-order="descending". Attributes with no fallback, such as use-template, are left out
		// entirely when their value is null.
		this.addDataAttribute("order", parameters.get("order"), "descending")
			.addDataAttribute("time", parameters.get("time"), "true")
			.addDataAttribute("show-title", parameters.get("showtitle"), "false")
			.addDataAttribute("editor-position", parameters.get("editorposition"), "top")
			.addDataAttribute("style", parameters.get("style"), "simple")
			.addDataAttribute("timeformat", parameters.get("timeformat"), "24h")
			.addDataAttribute("can-edit", diaryCanBeEdited)
			.addDataAttribute("page-id", ConversionContextUtil.getPageID(conversionContext))
			.addDataAttribute("page-version", ConversionContextUtil.getPageVersion(conversionContext))
			.addDataAttribute("use-template", parameters.get("usetemplate"))
			.addDataAttribute("hide-welcome-message", parameters.get("hidewelcomemessage"), "false")
			.addDataAttribute("entries-per-page", parameters.get("entriesperpage"), "all");

		this.contextMap.put("dataAttributes", this.dataAttributes);
	}

	/**
	 * Appends data-key="value", HTML-encoding the value before it goes between the double quotes.
	 * The result is wrapped so the template emits it as is. A value still null after the fallback
	 * adds nothing. Returns this so calls can be chained.
	 */
	public DiaryRenderer addDataAttribute(String key, Object value, Object fallbackValue) {
		if (value == null) {
			value = fallbackValue;
		}

		if (value != null) {
			this.dataAttributes.add(new HtmlStringWrapper("data-" + key + "=\"" + HtmlUtil.htmlEncode(String.valueOf(value)) + "\""));
		}

		return this;
	}

	public DiaryRenderer addDataAttribute(String key, Object value) {
		return this.addDataAttribute(key, value, null);
	}

	/**
	 * Each call renders the template afresh from the current context map.
	 */
	public String render() {
		return VelocityUtils.getRenderedTemplate("/diary/templates/diary.vm", this.contextMap);
	}

}
