// Stand-in for Minecraft's ComponentHolder (net.minecraft.component.ComponentHolder), only what the mod calls.
package net.minecraft;

/** Something that carries item components. */
public interface class_9322 {
    /** The component's value, or null. */
    <T> T method_57824(class_9331<? extends T> type);

    default boolean method_57826(class_9331<?> type) { return method_57824(type) != null; }
}
