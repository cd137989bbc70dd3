// Stand-in for Minecraft's ItemStack (net.minecraft.item.ItemStack), only what the mod calls.
package net.minecraft;

/** A count of one item. An empty stack reports the air item and count 0. */
public final class class_1799 implements class_9322 {
    private static final class_1792 AIR = new class_1792("air");
    public static final class_1799 field_8037 = new class_1799(AIR, 0);

    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

    public boolean method_7960() { return this == field_8037 || item == AIR || count <= 0; }
    public class_1792 method_7909() { return method_7960() ? AIR : item; }
    public int method_7947() { return method_7960() ? 0 : count; }

    /** Removes {@code n} items; the shared empty stack never changes. */
    public void method_7934(int n) { if (this != field_8037) count -= n; }

    public class_1799 method_7972() { return method_7960() ? field_8037 : new class_1799(item, count); }
    public class_1799 method_46651(int n) { return method_7960() ? field_8037 : new class_1799(item, n); }

    public boolean method_31574(class_1792 other) { return method_7909() == other; }
    public boolean method_31573(class_6862<class_1792> tag) { return tag.members.contains(method_7909()); }

    /** The tool's speed on that block: its tier speed on blocks of its kind, otherwise 1. */
    public float method_7924(class_2680 state) { return method_7909().miningSpeed(state); }

    public class_2561 method_7964() { return class_2561.method_43470(method_7909().displayName()); }

    @SuppressWarnings("unchecked")
    @Override public <T> T method_57824(class_9331<? extends T> type) {
        return type == class_9334.field_50075 ? (T) method_7909().food : null;
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
