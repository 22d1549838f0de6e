// Stand-in for SAL's ComponentLocator: looks components up by type in the host's registry.
package com.atlassian.sal.api.component;

import com.atlassian.spring.container.ContainerManager;

public class ComponentLocator {

    private ComponentLocator() {
    }

    public static <T> T getComponent(Class<T> type) {
        return ContainerManager.findComponent(type);
    }
}
