// Stand-in for the host's required web resources: records the contexts required.
package com.atlassian.webresource.api.assembler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequiredResources {

    private final List<String> contexts = new CopyOnWriteArrayList<>();

    public RequiredResources requireContext(String context) {
        contexts.add(context);
        return this;
    }

    public List<String> getRequiredContexts() {
        return contexts;
    }
}
