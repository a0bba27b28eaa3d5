// Stand-in for the host platform's service factory: the stand-in service of an interface, registered by the host.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ServiceFactory() {
    }

    public static synchronized void register(Class<?> type, Object service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type);
    }
}
