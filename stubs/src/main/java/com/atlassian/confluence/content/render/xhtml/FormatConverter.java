// Stand-in for Confluence's format converter. The renderer is not rebuilt: content is handed on unchanged.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class FormatConverter {

    public String convertToStorageFormat(String editorFormat, PageContext context) throws XhtmlException {
        return editorFormat;
    }

    public String convertToViewFormat(String storageFormat, PageContext context) {
        return storageFormat;
    }

    public String convertToEditorFormat(String storageFormat, PageContext context) {
        return storageFormat;
    }
}
