// Stand-in for the host platform's service lookup (kd.bos), written for this build.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Returns the service registered for a type; a concrete type nobody registered gets one shared
 * instance made on first use. An interface nobody registered gives null.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.computeIfAbsent(type, t -> {
            if (t.isInterface() || java.lang.reflect.Modifier.isAbstract(t.getModifiers())) {
                return null;
            }
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return type.cast(service);
    }
}
