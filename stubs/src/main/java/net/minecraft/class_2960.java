// Stand-in for Minecraft's Identifier (net.minecraft.util.Identifier), only what the mod calls.
package net.minecraft;

/** A namespaced id such as "minecraft:bread". */
public final class class_2960 {
    private final String namespace, path;

    private class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }

    /** Parses "namespace:path"; a bare path gets the "minecraft" namespace. */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    String path() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
}
