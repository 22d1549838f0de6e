// Stand-in for the host's OSGi service import: finds the service by type in the host's registry.
package com.atlassian.plugins.osgi.javaconfig;

import com.atlassian.spring.container.ContainerManager;

public class OsgiServices {

    private OsgiServices() {
    }

    public static <T> T importOsgiService(Class<T> type) {
        T service = ContainerManager.findComponent(type);
        if (service == null) {
            throw new IllegalStateException("The host offers no service of type " + type.getName());
        }
        return service;
    }
}
