// Stand-in for the host's page builder service.
package com.atlassian.webresource.api.assembler;

public class PageBuilderService {

    private final WebResourceAssembler assembler = new WebResourceAssembler();

    public WebResourceAssembler assembler() {
        return assembler;
    }
}
