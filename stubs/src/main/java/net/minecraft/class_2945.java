// Stand-in for Minecraft's DataTracker (net.minecraft.entity.data.DataTracker), only what the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's synced values, one per tracked data key registered through the {@link class_9222 builder}. */
public class class_2945 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<Integer, Object> values;

    private class_2945(Map<Integer, Object> values) {
        this.values = values;
    }

    /** registerData: a new key for entities of that class. */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        return new class_2940<>(NEXT_ID.getAndIncrement(), handler);
    }

    /** get: fails for a key the entity never registered. */
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        if (!values.containsKey(key.id)) throw new IllegalArgumentException("Unregistered tracked data " + key);
        return (T) values.get(key.id);
    }

    /** set: fails for a key the entity never registered. */
    public <T> void method_12778(class_2940<T> key, T value) {
        if (!values.containsKey(key.id)) throw new IllegalArgumentException("Unregistered tracked data " + key);
        values.put(key.id, value);
    }

    /** Builder: collects the entries while the entity is constructed. */
    public static class class_9222 {
        private final class_1297 entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public class_9222(class_1297 entity) {
            this.entity = entity;
        }

        /** add: registers a key with its default value; a key twice is an error. */
        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            if (values.containsKey(key.id)) {
                throw new IllegalArgumentException("Duplicate tracked data " + key + " on " + entity.getClass().getName());
            }
            values.put(key.id, value);
            return this;
        }

        public class_2945 build() {
            return new class_2945(values);
        }
    }
}
