// Stand-in for Minecraft's State (net.minecraft.state.State), only what the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** An owner (e.g. a block) with a value for each of its properties. States are shared: one object per combination. */
public abstract class class_2688<O, S> {
    protected final O owner;
    final Map<class_2769<?>, Comparable<?>> entries;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) { this.owner = owner; this.entries = entries; }

    /** The property's value; the owner must have the property. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = entries.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    /** The state with the property set to {@code value}. */
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!entries.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.accepts(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<class_2769<?>, Comparable<?>> next = new HashMap<>(entries);
        next.put(property, value);
        return withEntries(next);
    }

    /** The shared state for these values. */
    abstract S withEntries(Map<class_2769<?>, Comparable<?>> entries);

    @Override public String toString() { return owner + (entries.isEmpty() ? "" : entries.toString()); }
}
