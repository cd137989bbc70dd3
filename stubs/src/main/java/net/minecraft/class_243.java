// Stand-in for Minecraft's Vec3d (net.minecraft.util.math.Vec3d), only what the mod calls.
package net.minecraft;

/** An immutable double vector. */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);

    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) { field_1352 = x; field_1351 = y; field_1350 = z; }

    /** The centre of a block. */
    public static class_243 method_24953(class_2382 p) {
        return new class_243(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5);
    }

    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    public class_243 method_1019(class_243 v) { return method_1031(v.field_1352, v.field_1351, v.field_1350); }
    public class_243 method_1020(class_243 v) { return method_1031(-v.field_1352, -v.field_1351, -v.field_1350); }
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }

    public double method_1026(class_243 v) { return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350; }
    public double method_1027() { return method_1026(this); }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }
    public double method_1025(class_243 v) { return method_1020(v).method_1027(); }

    /** Unit vector; a (near) zero vector stays zero. */
    public class_243 method_1029() {
        double len = method_1033();
        return len < 1.0E-5 ? field_1353 : method_1021(1.0 / len);
    }

    /**
     * Unlike the game's Vec3d, this stub defines no equals or hashCode, so two vectors with the
     * same components are equal only when they are the same object.
     */
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
