// Stand-in for the renderer's base class of wiki-markup macros.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

public abstract class BaseMacro {

    @SuppressWarnings("rawtypes")
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;

    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();
}
