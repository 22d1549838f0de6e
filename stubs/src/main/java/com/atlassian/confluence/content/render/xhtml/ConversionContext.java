// Stand-in for Confluence's conversion context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {

    ContentEntityObject getEntity();

    Object getProperty(String name);

    PageContext getPageContext();

    String getOutputType();
}
