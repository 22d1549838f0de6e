// Stand-in for Confluence's default conversion context over a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {

    private final RenderContext renderContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    @Override
    public ContentEntityObject getEntity() {
        PageContext pageContext = getPageContext();
        return pageContext == null ? null : pageContext.getEntity();
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Called by the host, for example with the "macroDefinition" of the macro it renders.
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public PageContext getPageContext() {
        return renderContext instanceof PageContext ? (PageContext) renderContext : null;
    }

    @Override
    public String getOutputType() {
        return renderContext.getOutputType();
    }
}
