// Stand-in for Minecraft's EntityType (net.minecraft.entity.EntityType), only what the mod calls.
package net.minecraft;

/** An entity kind: its name, size, base speed and health, and how to create one. */
public class class_1299<T extends class_1297> {
    /** VILLAGER */
    public static final class_1299<class_1646> field_6077 =
            new class_1299<>("Villager", 0.6f, 1.95f, 1.62f, 0.5, 20f, class_1646::new);
    /** TEXT_DISPLAY */
    public static final class_1299<class_8113.class_8123> field_42457 =
            new class_1299<>("Text Display", 0f, 0f, 0f, 0, 0f, class_8113.class_8123::new);
    /** COW */
    public static final class_1299<class_1429> field_6085 =
            new class_1299<>("Cow", 0.9f, 1.4f, 1.3f, 0.2, 10f, class_1429::new);
    /** SHEEP */
    public static final class_1299<class_1429> field_6115 =
            new class_1299<>("Sheep", 0.9f, 1.3f, 1.235f, 0.23, 8f, class_1429::new);
    /** PIG */
    public static final class_1299<class_1429> field_6093 =
            new class_1299<>("Pig", 0.9f, 0.9f, 0.765f, 0.25, 10f, class_1429::new);
    /** CHICKEN */
    public static final class_1299<class_1429> field_6132 =
            new class_1299<>("Chicken", 0.4f, 0.7f, 0.644f, 0.25, 4f, class_1429::new);
    /** ZOMBIE */
    public static final class_1299<class_1588> field_6051 =
            new class_1299<>("Zombie", 0.6f, 1.95f, 1.74f, 0.23, 20f, class_1588::new);
    /** ITEM */
    public static final class_1299<class_1542> field_6052 =
            new class_1299<>("Item", 0.25f, 0.25f, 0.2125f, 0, 0f, class_1542::new);
    /** PLAYER (players are created by the server, not by this type) */
    public static final class_1299<class_1657> field_6097 =
            new class_1299<>("Player", 0.6f, 1.8f, 1.62f, 0.1, 20f, null);

    /** EntityFactory */
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    private final String name;
    final float width, height, eyeHeight, maxHealth;
    final double movementSpeed;
    private final class_4049<T> factory;

    private class_1299(String name, float width, float height, float eyeHeight, double movementSpeed,
                       float maxHealth, class_4049<T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.movementSpeed = movementSpeed;
        this.maxHealth = maxHealth;
        this.factory = factory;
    }

    /** getName */
    public class_2561 method_5897() {
        return class_2561.method_43470(name);
    }

    /** A new entity of this type in {@code world}, not yet spawned; null for players. */
    public T create(class_1937 world) {
        return factory == null ? null : factory.create(this, world);
    }

    @Override
    public String toString() {
        return name;
    }
}
