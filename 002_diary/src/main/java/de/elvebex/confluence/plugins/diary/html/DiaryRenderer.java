/*
 * Builds a Velocity context for the diary macro and renders the diary template from it. The
 * constructor puts the macro id, the wrapped body, the entry template and an optional title into
 * the context. It then collects data attributes from the macro parameters, each falling back to a
 * default when absent, and stores that attribute map in the context. render() is called afterwards
 * to turn the context into HTML.
 */
package de.elvebex.confluence.plugins.diary.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

import de.elvebex.confluence.plugins.diary.util.ConversionContextUtil;
import de.elvebex.confluence.plugins.diary.util.DiaryVelocityUtils;
import de.elvebex.confluence.plugins.diary.util.Permissions;

import java.util.HashMap;
import java.util.Map;

public class DiaryRenderer {

	private final Map<String, Object> contextMap;
	private final Map<String, Object> dataAttributes = new HashMap<>();

	public DiaryRenderer(Map<String, String> parameters, String body, ConversionContext conversionContext, PageTemplateManager pageTemplateManager, FormatConverter formatConverter) {
		contextMap = MacroUtils.defaultVelocityContext();
		// macro id
		final String macroID = ConversionContextUtil.getMacroID(conversionContext);
		// Without a macro id the placeholder is rendered, and editing is switched off below,
		// because edit permission also requires a non-null id.
		contextMap.put("id", (macroID == null ? "NO_MACRO_ID" : macroID));
		// macro body
		contextMap.put("macroBody", new HtmlStringWrapper(body));
		// entry template
		final String templateId = parameters.get("templateid");
		final String entryTemplate = ConversionContextUtil.getTemplateInEditorFormat(templateId, conversionContext, pageTemplateManager, formatConverter);
		contextMap.put("entryTemplate", new HtmlStringWrapper(entryTemplate));
		// title attribute
		final String title = parameters.get("title");
		if (title != null) {
			contextMap.put("title", title);
		}
		
		// check if user has edit permissions on page
		final Boolean userHasPageEditPermission = (macroID != null
				&& Permissions.canCurrentUserEdit(conversionContext.getEntity()));
		// Boolean.valueOf gives false for a missing value or anything other than "true" (ignoring
		// case), so read-only applies only when the caller stored "true" under read-only.
		final Boolean confluenceIsInReadOnlyMode = Boolean.valueOf(parameters.get("read-only"));
		// Editing needs both a macro id with edit rights on the page and read-only mode being off.
		// For example, permission true with read-only "true" gives false.
		final Boolean diaryCanBeEdited = userHasPageEditPermission && (!confluenceIsInReadOnlyMode);
		
		// data attributes
		addDataAttribute("order", parameters.get("order"), "descending")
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
		// The same map object is stored, so attributes added later through addDataAttribute still
		// reach the template at render time.
		contextMap.put("dataAttributes", dataAttributes);
	}

	/**
	 * Uses the fallback when the value is null and skips the key entirely if both are null, so no
	 * null value is ever stored. It returns this so calls can be chained.
	 */
	public DiaryRenderer addDataAttribute(String key, Object value, Object fallbackValue) {
		if (value == null) {
			value = fallbackValue;
		}
		if (value != null) {
			dataAttributes.put(key, value);
		}
		return this;
	}

	/**
	 * Adds the attribute only when the value is non-null, with no default. For example,
	 * use-template is left out when the parameter is missing.
	 */
	public DiaryRenderer addDataAttribute(String key, Object value) {
		return addDataAttribute(key, value, null);
	}

	public String render() {
		return DiaryVelocityUtils.getRenderedTemplate("/diary/templates/diary.vm", contextMap);
	}

}
