// Stand-in for Minecraft's EnumProperty (net.minecraft.state.property.EnumProperty): a property over some constants of an enum.
package net.minecraft;

import java.util.List;

public final class class_2754<T extends Enum<T>> extends class_2769<T> {
    @SafeVarargs
    class_2754(String name, T... values) { super(name, List.of(values)); }
}
