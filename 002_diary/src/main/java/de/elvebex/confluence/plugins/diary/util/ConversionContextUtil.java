/*
 * Reads page and macro details from a Confluence rendering conversion context, and converts a
 * stored page template into editor format. The helpers return -1 or null instead of a value when
 * the context has no entity, the macro has no identifier, or no template id or template is found.
 */
package de.elvebex.confluence.plugins.diary.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.NoSuchElementException;
import java.util.Optional;

public class ConversionContextUtil {
    private ConversionContextUtil(){}

    public static int getPageVersion(ConversionContext conversionContext) {
        // -1 is what callers get when the context carries no entity.
        int result = -1;
        ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null) {
            result = entity.getVersion();
        }
        return result;
    }

    public static String getPageID(ConversionContext conversionContext) {
        ContentEntityObject contentEntity = conversionContext.getEntity();
        return contentEntity == null ? null : contentEntity.getContentId().serialise();
    }

    public static String getMacroID(ConversionContext conversionContext) {
        // Expects the context to carry the macro definition under the property key
        // macroDefinition.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        Optional<MacroId> macroIdentifier = macroDefinition.getMacroIdentifier();
        String macroID;
        // An empty Optional makes get() throw NoSuchElementException, which is turned into a null
        // id.
        try {
            macroID = macroIdentifier.get().getId();
        } catch (NoSuchElementException e) {
            macroID = null;
        }
        return macroID;
    }

    public static String getTemplateInEditorFormat(String templateIdString, ConversionContext conversionContext, PageTemplateManager pageTemplateManager, FormatConverter formatConverter) {
        String result = null;
        if (templateIdString != null) {
            // The id is a decimal string; a non-numeric value makes parseLong throw
            // NumberFormatException.
            long templateId = Long.parseLong(templateIdString);
            PageTemplate maybePageTemplate = pageTemplateManager.getPageTemplate(templateId);
            if (maybePageTemplate != null) {
                String templateContent = maybePageTemplate.getContent();
                result = formatConverter.convertToEditorFormat(templateContent, conversionContext.getPageContext());
            }
        }
        // Trims surrounding whitespace from the converted markup; null passes through when no id
        // or template was found.
        return result == null ? null : result.trim();
    }
}
