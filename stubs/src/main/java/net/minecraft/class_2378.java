// Stand-in for Minecraft's Registry (net.minecraft.registry.Registry), only what the mod calls.
package net.minecraft;

/** Values by id. */
public interface class_2378<T> {
    class_2960 method_10221(T value);

    /** The value with that id; a registry with a default (items: air) returns it for unknown ids. */
    T method_10223(class_2960 id);
}
