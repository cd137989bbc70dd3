// Stand-in for Minecraft's item stack codec (ItemStack.CODEC): item stacks to and from NBT by item id.
package net.minecraft;

final class ItemNbt {
    private ItemNbt() {}

    static class_2487 write(class_1799 stack) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", stack.method_7909().toString());
        nbt.method_10569("count", stack.method_7947());
        return nbt;
    }

    /** The stack, or the empty stack for an unknown item. */
    static class_1799 read(class_2487 nbt) {
        class_1792 item = class_1802.byId(nbt.method_10558("id"));
        return item == null ? class_1799.field_8037 : new class_1799(item, nbt.method_10550("count"));
    }
}
