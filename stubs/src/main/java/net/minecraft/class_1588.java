// Stand-in for Minecraft's HostileEntity (net.minecraft.entity.mob.HostileEntity), only what the mod calls.
package net.minecraft;

/** A hostile mob; the stand-in gives it no AI of its own. */
public class class_1588 extends class_1308 {
    public class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
    }
}
