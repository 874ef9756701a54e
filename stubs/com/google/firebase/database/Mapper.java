// Stand-in for the Firebase Realtime Database client's class mapper: Java objects to the JSON tree and back.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tree holds only String, Boolean, Long, Double and TreeMaps of them in key order; a node is
 * never changed once it is in the tree, and an empty map is stored as null (no node).
 */
final class Mapper {

    private static final String TAG = "ClassMapper";

    /**
     * Firebase key order: keys that are 32-bit integers first, by value, then the others as text.
     */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long ia = intKey(a);
            Long ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            } else if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    private static Long intKey(String key) {
        int start = key.startsWith("-") ? 1 : 0;
        int length = key.length() - start;
        if (length == 0 || length > 10 || (key.charAt(start) == '0' && (length > 1 || start == 1))) {
            return null;
        }
        for (int i = start; i < key.length(); i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') {
                return null;
            }
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }

    /**
     * Query order of values: null, false, true, numbers, strings, objects.
     */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        } else if (ra == 3) {
            return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /**
     * A copy of node with value at path (null removes it); the nodes off the path are shared.
     */
    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEYS);
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Java value to tree: integral numbers become Long, others Double, enums their name, lists
     * maps keyed "0", "1"..., beans maps of their properties, ServerValue.TIMESTAMP the time now.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        } else if (value instanceof Number) {
            // Any other Number, such as a Short or a BigDecimal of 2.7, is cut to a long here (2.7
            // becomes 2), whereas the real client throws for numbers other than int, long, float
            // and double.
            return ((Number) value).longValue();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into text with String.valueOf, so key 7 becomes "7";
                // the real client throws for maps whose keys are not strings.
                putChild(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(map, String.valueOf(i++), toTree(item));
            }
        } else {
            Bean bean = bean(value.getClass());
            try {
                for (Map.Entry<String, Method> getter : bean.getters.entrySet()) {
                    putChild(map, getter.getKey(), toTree(getter.getValue().invoke(value)));
                }
                for (Map.Entry<String, Field> field : bean.fields.entrySet()) {
                    if (!bean.getters.containsKey(field.getKey())) {
                        putChild(map, field.getKey(), toTree(field.getValue().get(value)));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + value.getClass().getName(), e);
            }
        }
        // A bean with no mapped properties, or an array, writes nothing here, whereas the real
        // client throws for both.
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Tree to plain Java: a fresh HashMap per object, or an ArrayList when its keys are mostly
     * the indexes 0..n.
     */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Long index = intKey((String) key);
            max = index != null && index >= 0 && max >= -1 ? Math.max(max, index.intValue()) : -2;
        }
        if (max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toJava(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), toJava(entry.getValue()));
        }
        return copy;
    }

    /**
     * Tree to an object of the given type (a class, or a List/Map type with its element type).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromTree(Object node, Type type) {
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        Class<?> cls = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (node == null || cls == Object.class) {
            return toJava(node);
        } else if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            Class<?> expected = cls == String.class ? String.class : Boolean.class;
            if (!expected.isInstance(node)) {
                throw mismatch(node, cls);
            }
            return node;
        } else if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(node instanceof Number)) {
                throw mismatch(node, cls);
            }
            Number number = (Number) node;
            if (cls == int.class || cls == Integer.class) {
                // A Long outside the int range wraps here (4294967297 becomes 1), whereas the real
                // client throws for values out of the 32-bit range.
                return number.intValue();
            } else if (cls == long.class || cls == Long.class) {
                return number.longValue();
            } else if (cls == double.class || cls == Double.class) {
                return number.doubleValue();
            } else if (cls == float.class || cls == Float.class) {
                return number.floatValue();
            }
            return number;
        } else if (cls.isEnum()) {
            // An unknown name ends in the IllegalArgumentException of Enum.valueOf, not the
            // DatabaseException the real client throws.
            return Enum.valueOf((Class<Enum>) cls, (String) node);
        }
        if (!(node instanceof Map)) {
            throw mismatch(node, cls);
        }
        Type element = arguments.length > 0 ? arguments[arguments.length - 1] : Object.class;
        if (cls.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            // Missing indexes leave no gap here: {"0": a, "2": c} gives [a, c], whereas the real
            // client reads [a, null, c].
            for (Object item : ((Map<?, ?>) node).values()) { // integer keys come first, in order
                list.add(fromTree(item, element));
            }
            return list;
        } else if (cls.isAssignableFrom(HashMap.class)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                map.put(entry.getKey(), fromTree(entry.getValue(), element));
            }
            return map;
        }
        Bean bean = bean(cls);
        if (bean.constructor == null) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor");
        }
        try {
            Object object = bean.constructor.newInstance();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                Method setter = bean.setters.get(entry.getKey());
                Field field = bean.fields.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(object, fromTree(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(object, fromTree(entry.getValue(), field.getGenericType()));
                } else if (!bean.ignoreExtraProperties) {
                    Log.w(TAG, "No setter/field for " + entry.getKey() + " found on class " + cls.getName());
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of class " + cls.getName(), e);
        }
    }

    private static DatabaseException mismatch(Object node, Class<?> cls) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + cls.getName());
    }

    private static Bean bean(Class<?> cls) {
        Bean bean = BEANS.get(cls);
        if (bean == null) {
            bean = new Bean(cls);
            BEANS.put(cls, bean);
        }
        return bean;
    }

    /**
     * The mapped properties of a class: public getters (getX, isX), setters (setX) and fields,
     * named by @PropertyName or else by their name, less those marked @Exclude.
     */
    private static final class Bean {

        final Map<String, Method> getters = new HashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();
        final boolean ignoreExtraProperties;
        Constructor<?> constructor;

        Bean(Class<?> cls) {
            ignoreExtraProperties = cls.isAnnotationPresent(IgnoreExtraProperties.class);
            for (Method method : cls.getMethods()) {
                String name = method.getName();
                int parameters = method.getParameterTypes().length;
                if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.getDeclaringClass() == Object.class
                        || method.isAnnotationPresent(Exclude.class)) {
                    continue;
                }
                if (parameters == 0 && method.getReturnType() != void.class && name.matches("(get|is)[A-Z].*")) {
                    // A getX and an isX for the same property both land on one key, and the later
                    // one in getMethods order wins; the real mapper throws on such conflicting
                    // getters.
                    getters.put(propertyName(method.getAnnotation(PropertyName.class), name.substring(name.startsWith("is") ? 2 : 3)), method);
                } else if (parameters == 1 && name.matches("set[A-Z].*")) {
                    setters.put(propertyName(method.getAnnotation(PropertyName.class), name.substring(3)), method);
                }
            }
            for (Field field : cls.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && !field.isAnnotationPresent(Exclude.class)) {
                    PropertyName propertyName = field.getAnnotation(PropertyName.class);
                    fields.put(propertyName != null ? propertyName.value() : field.getName(), field);
                }
            }
            try {
                constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                constructor = null; // such a class can be written but not read
            }
        }

        private static String propertyName(PropertyName annotation, String name) {
            return annotation != null ? annotation.value() : Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
    }
}
