// Stand-in for LuckPerms (not the real plug-in): turns a plain object into an implementation of one of
// the LuckPerms API's interfaces, so the stand-in serves only the members SyncLink calls.
package io.syrefen.synclink.stubs.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * A proxy of an API interface calls the backing object's public method of the same name and parameter
 * types; a backing {@code Map} answers no-argument methods by name (used for events). Otherwise the
 * interface's default method runs, and anything else throws UnsupportedOperationException naming the
 * member. A backing method that returns its backing object returns the proxy (fluent builders), and
 * equals/hashCode/toString go to the backing object.
 */
final class Proxies {

    private Proxies() {
    }

    static <T> T of(Class<T> type, Object impl) {
        InvocationHandler handler = new Backed(impl);
        return type.cast(Proxy.newProxyInstance(Proxies.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** The backing object of one of these proxies, or the argument itself. */
    static Object impl(Object o) {
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Backed b
                ? b.impl : o;
    }

    private record Backed(Object impl) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            int n = m.getParameterCount();
            switch (m.getName()) {
                case "equals" -> { if (n == 1) return impl.equals(Proxies.impl(args[0])); }
                case "hashCode" -> { if (n == 0) return impl.hashCode(); }
                case "toString" -> { if (n == 0) return impl.toString(); }
                default -> { }
            }
            if (impl instanceof Map<?, ?> values && n == 0 && values.containsKey(m.getName())) {
                return values.get(m.getName());
            }
            Method target;
            try {
                target = impl.getClass().getMethod(m.getName(), m.getParameterTypes());
                target.setAccessible(true);
            } catch (NoSuchMethodException e) {
                if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
                throw new UnsupportedOperationException("The LuckPerms stand-in does not implement "
                        + m.getDeclaringClass().getSimpleName() + "." + m.getName());
            }
            try {
                Object result = target.invoke(impl, args);
                return result == impl ? proxy : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
