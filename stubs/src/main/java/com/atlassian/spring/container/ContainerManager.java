// Stand-in for the Confluence host: its component registry.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {

    private static final Map<String, Object> components = new ConcurrentHashMap<>();

    private ContainerManager() {
    }

    /**
     * Called by the host while it sets up its components.
     */
    public static void registerComponent(String key, Object component) {
        components.put(key, component);
    }

    public static Object getComponent(String key) {
        return components.get(key);
    }

    public static Object getComponent(String key, Class<?> type) {
        Object component = components.get(key);
        return type.isInstance(component) ? component : null;
    }

    /**
     * The first registered component of the given type, or null.
     */
    public static <T> T findComponent(Class<T> type) {
        return components.values().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
