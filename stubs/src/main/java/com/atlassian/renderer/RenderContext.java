// Stand-in for the renderer's render context: carries the output type.
package com.atlassian.renderer;

public class RenderContext {

    private String outputType = "display";

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
