// Stand-in for Minecraft's TrackedData (net.minecraft.entity.data.TrackedData): a key into an entity's data tracker.
package net.minecraft;

public final class class_2940<T> {
    final int id;
    private final class_2941<T> handler;

    class_2940(int id, class_2941<T> handler) {
        this.id = id;
        this.handler = handler;
    }

    @Override
    public String toString() {
        return "TrackedData#" + id + "(" + handler + ")";
    }
}
