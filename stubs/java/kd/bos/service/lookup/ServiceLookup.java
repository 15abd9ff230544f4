/*
 * Stand-in for the form platform: finds a platform service. The dispatch service it hands out
 * calls the named method, by reflection, on the stand-in service of that name.
 */
package kd.bos.service.lookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.DispatchService;

/**
 * Hands out only the dispatch service, and appId is not used. The dispatch ignores factory, builds
 * a new service object for each call, and invokes the first public method whose name and argument
 * count match.
 */
public class ServiceLookup {
    private static final Map<String, Supplier<Object>> SERVICES = Map.of("ScheduleManager", ScheduleManager::new);

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type != DispatchService.class) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        DispatchService dispatch = (factory, serviceName, methodName, args) -> {
            Supplier<Object> service = SERVICES.get(serviceName);
            if (service == null) {
                throw new IllegalArgumentException("no service " + serviceName);
            }
            Object target = service.get();
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
            throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
        };
        return (T) dispatch;
    }
}
