// Stand-in for Minecraft's JumpControl (net.minecraft.entity.ai.control.JumpControl), only what the mod calls.
package net.minecraft;

public class class_1334 {
    private final class_1308 entity;
    private boolean active;

    public class_1334(class_1308 entity) {
        this.entity = entity;
    }

    /** setActive: jump on this tick's movement. */
    public void method_6233() {
        active = true;
    }

    void tick() {
        entity.jumping = active;
        active = false;
    }
}
