// Stand-in for Minecraft's DisplayEntity (net.minecraft.entity.decoration.DisplayEntity), only what the mod calls.
package net.minecraft;

import com.mojang.serialization.JsonOps;

/** A display entity: it stays where it is put and shows something to nearby players. */
public abstract class class_8113 extends class_1297 {
    private String billboard = "fixed";
    private float viewRange = 1.0f;

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected boolean hasPhysics() {
        return false;
    }

    @Override
    public void writeCustomDataToNbt(class_2487 nbt) {
        super.writeCustomDataToNbt(nbt);
        nbt.method_10582("billboard", billboard);
        nbt.method_10548("view_range", viewRange);
    }

    @Override
    public void readCustomDataFromNbt(class_2487 nbt) {
        super.readCustomDataFromNbt(nbt);
        if (nbt.method_10545("billboard")) billboard = nbt.method_10558("billboard");
        if (nbt.method_10545("view_range")) viewRange = nbt.method_10583("view_range");
    }

    /** TextDisplayEntity: shows a text, stored in NBT as a JSON component under "text". */
    public static class class_8123 extends class_8113 {
        private class_2561 text = class_2561.method_43470("");

        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        public class_2561 getText() {
            return text;
        }

        @Override
        public void writeCustomDataToNbt(class_2487 nbt) {
            super.writeCustomDataToNbt(nbt);
            nbt.method_10582("text", class_8824.field_46597.encodeStart(JsonOps.INSTANCE, text).result()
                    .map(Object::toString).orElse("\"\""));
        }

        @Override
        public void readCustomDataFromNbt(class_2487 nbt) {
            super.readCustomDataFromNbt(nbt);
            if (nbt.method_10545("text")) text = class_8824.fromJson(nbt.method_10558("text"));
        }
    }
}
