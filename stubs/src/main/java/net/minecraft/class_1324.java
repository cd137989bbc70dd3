// Stand-in for Minecraft's EntityAttributeInstance (net.minecraft.entity.attribute.EntityAttributeInstance), only what the mod calls.
package net.minecraft;

/** An attribute value without modifiers: the value is the base value. */
public class class_1324 {
    private double base;

    public class_1324(double base) {
        this.base = base;
    }

    /** setBaseValue */
    public void method_6192(double value) {
        base = value;
    }

    /** getBaseValue */
    public double method_6201() {
        return base;
    }
}
