// Stand-in for the host platform's extension-point proxy (kd.bos.extplugin), written for this build.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final T defaultPlugin;
    private final List<T> plugins = new ArrayList<>();

    /** Host's part: an extension registered for a point is called in place of the default. */
    public static void register(String extPoint, Object plugin) {
        REGISTERED.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(plugin);
    }

    public static void unregister(String extPoint) {
        REGISTERED.remove(extPoint);
    }

    protected PluginProxy(T defaultPlugin, Class<T> cls, String extPoint) {
        this.defaultPlugin = defaultPlugin;
        for (Object p : REGISTERED.getOrDefault(extPoint, new ArrayList<>())) {
            plugins.add(cls.cast(p));
        }
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> cls, String extPoint) {
        return new PluginProxy<>(defaultPlugin, cls, extPoint);
    }

    public static <T> PluginProxy<T> create(Class<T> cls, String extPoint) {
        return new PluginProxy<>(null, cls, extPoint);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (!plugins.isEmpty()) {
            plugins.forEach(p -> results.add(call.apply(p)));
        } else if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
