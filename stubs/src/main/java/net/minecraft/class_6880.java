// Stand-in for Minecraft's RegistryEntry (net.minecraft.registry.entry.RegistryEntry): a named holder.
package net.minecraft;

public final class class_6880<T> {
    private final String id;
    private final T value;

    public class_6880(String id, T value) {
        this.id = id;
        this.value = value;
    }

    /** value */
    public T comp_349() {
        return value;
    }

    @Override
    public String toString() {
        return id;
    }
}
