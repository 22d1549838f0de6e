// Stand-in for the host's web-resource assembler.
package com.atlassian.webresource.api.assembler;

public class WebResourceAssembler {

    private final RequiredResources resources = new RequiredResources();

    public RequiredResources resources() {
        return resources;
    }
}
