/*
 * Static helpers that read values out of a Confluence ConversionContext: the entity's version, its
 * serialised content id, the current macro's id, and a page template converted to editor format.
 * Missing values usually come back as -1 or null instead of an exception. getMacroID expects a
 * macroDefinition property in the context, and getTemplateInEditorFormat expects a numeric
 * template id.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.fugue.Option;

import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class ConversionContextUtil {
	
	private ConversionContextUtil() {
		
	}
	
	public static int getPageVersion(ConversionContext conversionContext) {
		// -1 is returned when the context has no entity.
		int result = -1;
		ContentEntityObject entity = conversionContext.getEntity();
		
		if (entity != null) {
			result = (entity).getVersion();
		}
		
		return result;
	}
	
	@Nullable
	public static String getPageID(ConversionContext conversionContext) {
		String result;
		// Any exception on the way, such as a null entity or content id, yields null.
		try {
		    result = conversionContext.getEntity().getContentId().serialise();
		} catch (Exception e) {
		    result = null;
		}

		return result;
	}
	
	@Nullable
	public static String getMacroID(ConversionContext conversionContext) {
		MacroDefinition macroDefinition = (MacroDefinition)conversionContext.getProperty("macroDefinition");
		// If the context has no macroDefinition property, the cast gives null and this call throws
		// NullPointerException.
		Option<MacroId> option = macroDefinition.getMacroId();
		String macroID = null;

		try {
		    // An empty Option makes get() throw NoSuchElementException, which is mapped to null.
		    macroID = option.get().getId();
		} catch (NoSuchElementException nsee) {
		    macroID = null;
		}

		return macroID;
	}
	
	@Nullable
	public static String getTemplateInEditorFormat(String templateIdString, ConversionContext conversionContext,
			PageTemplateManager pageTemplateManager, FormatConverter formatConverter) {
		String result = null;
		if (templateIdString != null) {
			// A non-numeric id makes parseLong throw NumberFormatException, which is not caught
			// here.
			long templateId = Long.parseLong(templateIdString);
			PageTemplate maybePageTemplate = pageTemplateManager.getPageTemplate(templateId);
			if (maybePageTemplate != null) {
				String templateContent = maybePageTemplate.getContent();
				result = formatConverter.convertToEditorFormat(templateContent, conversionContext.getPageContext());
			}
		}
		// Surrounding whitespace is trimmed from the converted template; a null id or an unknown
		// template yields null.
		return result == null ? null : result.trim();
	}
	
}
