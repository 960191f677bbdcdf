// Stand-in for the server: builds the in-memory objects behind the server API's interfaces.
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One object of the stand-in server, seen through one or more server API interfaces. A call runs
 * the backing object's public method of the same name and parameter types; an interface's default
 * method runs as written; any other getter or setter reads or writes a plain property
 * (getX/isX/hasX and setX share the property X); what is left answers the type's empty value.
 */
public final class Standin implements InvocationHandler {

    /** Base class of backing objects: {@link #self} is the proxy that the plug-in sees. */
    public abstract static class Backing {
        protected Object self;

        /** The proxy seen by the plug-in, typed. */
        @SuppressWarnings("unchecked")
        public <T> T self() { return (T) self; }

        /** The plain properties of this object (getters and setters with no backing method). */
        public Map<String, Object> properties() { return Standin.handler(self).properties; }
    }

    private static final Map<Class<?>, Map<String, Optional<Method>>> METHODS = new ConcurrentHashMap<>();

    private final Backing backing;
    private final Map<String, Object> properties = new HashMap<>();

    private Standin(Backing backing) {
        this.backing = backing;
    }

    /** Creates the proxy for {@code backing} implementing {@code type} and {@code more}. */
    public static <T> T of(Class<T> type, Backing backing, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), types, new Standin(backing));
        backing.self = proxy;
        return type.cast(proxy);
    }

    /** The backing object of a stand-in proxy, or null for any other object. */
    @SuppressWarnings("unchecked")
    public static <B extends Backing> B backing(Object proxy) {
        Standin handler = handler(proxy);
        return handler == null ? null : (B) handler.backing;
    }

    private static Standin handler(Object proxy) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) return null;
        return Proxy.getInvocationHandler(proxy) instanceof Standin standin ? standin : null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = method.getParameterCount();
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> args[0] == proxy || backing.equals(backing(args[0]));
                case "hashCode" -> backing.hashCode();
                default -> backing.toString();
            };
        }
        Method own = find(backing.getClass(), method);
        if (own != null) {
            try {
                return own.invoke(backing, args);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        String property = property(name, count);
        if (property != null && count == 0) {
            Object value = properties.get(property);
            if (value == null && !properties.containsKey(property)) {
                value = empty(method.getReturnType());
                if (value instanceof Collection<?> || value instanceof Map<?, ?>) properties.put(property, value);
            }
            return value;
        }
        if (property != null) {
            properties.put(property, args[0]);
            return method.getReturnType().isInstance(proxy) ? proxy : empty(method.getReturnType());
        }
        return empty(method.getReturnType());
    }

    private static Method find(Class<?> type, Method method) {
        String key = method.getName() + java.util.Arrays.toString(method.getParameterTypes());
        return METHODS.computeIfAbsent(type, ignored -> new ConcurrentHashMap<>()).computeIfAbsent(key, ignored -> {
            try {
                Method found = type.getMethod(method.getName(), method.getParameterTypes());
                return found.getDeclaringClass() == Object.class ? Optional.empty() : Optional.of(found);
            } catch (NoSuchMethodException missing) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static String property(String name, int count) {
        if (count == 0) {
            for (String prefix : new String[] {"get", "is", "has"}) {
                if (name.length() > prefix.length() && name.startsWith(prefix)) return name.substring(prefix.length());
            }
        }
        if (count == 1 && name.length() > 3 && name.startsWith("set")) return name.substring(3);
        return null;
    }

    /** The empty value of a type: 0, false, an empty collection, or null. */
    public static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return '\0';
        if (type == Optional.class) return Optional.empty();
        if (type == List.class || type == Collection.class) return new ArrayList<>();
        if (type == Set.class) return new HashSet<>();
        if (type == Map.class) return new HashMap<>();
        if (type.isArray()) return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
