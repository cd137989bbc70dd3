// Stand-in for Minecraft's TagKey (net.minecraft.registry.tag.TagKey): a named group of blocks or items.
package net.minecraft;

import java.util.Set;

public final class class_6862<T> {
    private final String id;
    final Set<T> members;

    @SafeVarargs
    class_6862(String id, T... members) { this.id = id; this.members = Set.of(members); }

    @Override public String toString() { return "#" + id; }
}
