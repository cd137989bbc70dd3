// Stand-in for Minecraft's Registries (net.minecraft.registry.Registries), only what the mod calls.
package net.minecraft;

public final class class_7923 {
    private class_7923() {}

    /** ITEM: every item, with air as the default. */
    public static final class_2378<class_1792> field_41178 = new class_2378<>() {
        @Override public class_2960 method_10221(class_1792 item) { return class_2960.method_60654(item.toString()); }

        @Override public class_1792 method_10223(class_2960 id) {
            class_1792 item = id.toString().startsWith("minecraft:") ? class_1802.byId(id.path()) : null;
            return item != null ? item : class_1799.field_8037.method_7909();
        }
    };
}
