// Stand-in for the renderer's render modes.
package com.atlassian.renderer.v2;

public enum RenderMode {
    INLINE,
    ALL,
    NO_RENDER
}
