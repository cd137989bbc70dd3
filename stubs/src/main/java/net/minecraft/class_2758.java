// Stand-in for Minecraft's IntProperty (net.minecraft.state.property.IntProperty): a property over an int range.
package net.minecraft;

import java.util.stream.IntStream;

public final class class_2758 extends class_2769<Integer> {
    class_2758(String name, int min, int max) { super(name, IntStream.rangeClosed(min, max).boxed().toList()); }
}
