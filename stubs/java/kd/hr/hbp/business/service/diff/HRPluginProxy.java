/*
 * Stand-in for the HR base platform: calls an extension point on the plug-in the caller passes,
 * then on the extensions registered under the point's name (a runner script registers one with
 * "ext"). The callReplace forms let the registered extensions replace the caller's own answer.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.runner.Host;

public class HRPluginProxy<T> {
    private final Object plugin;
    private final Class<T> type;
    private final String point;

    public HRPluginProxy(Object plugin, Class<T> type, String point, Object scene) {
        this.plugin = plugin;
        this.type = type;
        this.point = point;
    }

    private List<T> extensions() {
        List<T> list = new ArrayList<>();
        for (String className : Host.get().extensions(point)) {
            try {
                list.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        return list;
    }

    /** The caller's plug-in first, then every extension; the results in that order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (type.isInstance(plugin)) {
            results.add(call.apply(type.cast(plugin)));
        }
        for (T ext : extensions()) {
            results.add(call.apply(ext));
        }
        return results;
    }

    /** The extensions' results when any is registered, else the caller's plug-in's. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<T> exts = extensions();
        List<R> results = new ArrayList<>();
        if (exts.isEmpty()) {
            if (type.isInstance(plugin)) {
                results.add(call.apply(type.cast(plugin)));
            }
            return results;
        }
        for (T ext : exts) {
            results.add(call.apply(ext));
        }
        return results;
    }

    /** The extensions' results, or none when no extension is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T ext : extensions()) {
            results.add(call.apply(ext));
        }
        return results;
    }
}
