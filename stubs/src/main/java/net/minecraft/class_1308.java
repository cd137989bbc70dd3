// Stand-in for Minecraft's MobEntity (net.minecraft.entity.mob.MobEntity), only what the mod calls.
package net.minecraft;

/** A mob: navigation, move/look/jump controls and its own AI tick ({@link #mobTick}). */
public abstract class class_1308 extends class_1309 {
    private final class_1408 navigation = new class_1408(this);
    private final class_1335 moveControl = new class_1335(this);
    private final class_1333 lookControl = new class_1333(this);
    private final class_1334 jumpControl = new class_1334(this);

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    /** As the game orders it: navigation, then the mob's own tick, then the controls. */
    @Override
    protected void tickAi() {
        navigation.tick();
        mobTick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /** mobTick: the mob's own server-side AI. */
    protected void mobTick() {
    }

    /** getNavigation */
    public class_1408 method_5942() {
        return navigation;
    }

    /** getMoveControl */
    public class_1335 method_5962() {
        return moveControl;
    }

    /** getLookControl */
    public class_1333 method_5988() {
        return lookControl;
    }

    /** getJumpControl */
    public class_1334 method_5993() {
        return jumpControl;
    }

    /** setForwardSpeed */
    public void method_5930(float speed) {
        forwardSpeed = speed;
    }

    /** setSidewaysSpeed */
    public void method_5938(float speed) {
        sidewaysSpeed = speed;
    }
}
