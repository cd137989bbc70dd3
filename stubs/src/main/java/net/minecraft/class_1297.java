// Stand-in for Minecraft's Entity (net.minecraft.entity.Entity), only what the mod calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An entity: position, velocity with simple gravity and block collision, rotation, name, tags,
 * tracked data and NBT. Blocks collide when {@link class_1937#collides} says so.
 */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** age: ticks lived. */
    public int field_6012;
    private final class_1299<?> type;
    private final class_1937 world;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private class_243 velocity = class_243.field_1353;
    protected float yaw, pitch;
    protected boolean onGround, horizontalCollision;
    private boolean removed, sneaking, sprinting, customNameVisible;
    private class_2561 customName;
    private final Set<String> commandTags = new HashSet<>();
    private class_4050 pose = class_4050.field_18076;
    private final class_2945 dataTracker;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        initDataTracker(builder);
        this.dataTracker = builder.build();
    }

    /** Registers this entity's tracked data; subclasses add theirs. */
    protected void initDataTracker(class_2945.class_9222 builder) {
    }

    /** One game tick: ages the entity and moves it by its velocity. */
    public void tick() {
        field_6012++;
        if (hasPhysics()) travel(0, 0);
    }

    /** Whether velocity, gravity and collision apply (display entities stay put). */
    protected boolean hasPhysics() {
        return true;
    }

    /**
     * Adds a horizontal acceleration to the velocity, moves with collision, then applies friction
     * and gravity (water slows both).
     */
    protected void travel(double accelX, double accelZ) {
        class_243 v = velocity;
        double vx = v.field_1352 + accelX, vy = v.field_1351, vz = v.field_1350 + accelZ;
        double[] moved = move(vx, vy, vz);
        if (moved[0] != vx) vx = 0;
        if (moved[1] != vy) vy = 0;
        if (moved[2] != vz) vz = 0;
        boolean water = method_5799();
        double friction = water ? 0.8 : onGround ? 0.546 : 0.91;
        vx *= friction;
        vz *= friction;
        vy = water ? vy * 0.8 - 0.02 : (vy - 0.08) * 0.98;
        if (Math.abs(vx) < 0.003) vx = 0;
        if (Math.abs(vz) < 0.003) vz = 0;
        velocity = new class_243(vx, vy, vz);
    }

    /** Moves by the offset as far as blocks allow (y first, then x, then z); returns the offset moved. */
    protected double[] move(double dx, double dy, double dz) {
        double[] min = {boxMinX(), y, boxMinZ()};
        double[] max = {boxMinX() + width(), y + method_17682(), boxMinZ() + width()};
        double[] want = {dx, dy, dz};
        double[] done = new double[3];
        for (int axis : new int[] {1, 0, 2}) {
            double d = clip(axis, want[axis], min, max);
            min[axis] += d;
            max[axis] += d;
            done[axis] = d;
        }
        x += done[0];
        y += done[1];
        z += done[2];
        onGround = dy < 0 && done[1] != dy;
        horizontalCollision = done[0] != dx || done[2] != dz;
        return done;
    }

    /** How far the box can move along the axis by {@code d} before a colliding block stops it. */
    private double clip(int axis, double d, double[] min, double[] max) {
        if (d == 0) return 0;
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        int lo1 = (int) Math.floor(min[a1] + 1e-7), hi1 = (int) Math.floor(max[a1] - 1e-7);
        int lo2 = (int) Math.floor(min[a2] + 1e-7), hi2 = (int) Math.floor(max[a2] - 1e-7);
        int step = d > 0 ? 1 : -1;
        int from = d > 0 ? (int) Math.ceil(max[axis] - 1e-7) : (int) Math.floor(min[axis] + 1e-7) - 1;
        int to = d > 0 ? (int) Math.floor(max[axis] + d - 1e-7) : (int) Math.floor(min[axis] + d);
        for (int c = from; d > 0 ? c <= to : c >= to; c += step) {
            for (int i = lo1; i <= hi1; i++) {
                for (int j = lo2; j <= hi2; j++) {
                    int[] cell = new int[3];
                    cell[axis] = c;
                    cell[a1] = i;
                    cell[a2] = j;
                    if (world.collides(new class_2338(cell[0], cell[1], cell[2]))) {
                        return d > 0 ? Math.max(0, c - max[axis]) : Math.min(0, c + 1 - min[axis]);
                    }
                }
            }
        }
        return d;
    }

    private float width() {
        return type.width;
    }

    private double boxMinX() {
        return x - width() / 2;
    }

    private double boxMinZ() {
        return z - width() / 2;
    }

    // ---- identity, world, name ----

    /** getType */
    public class_1299<?> method_5864() {
        return type;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** getId */
    public int method_5628() {
        return id;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUuidAsString */
    public String method_5845() {
        return uuid.toString();
    }

    /** getName: the custom name, else the type's name. */
    public class_2561 method_5477() {
        return customName != null ? customName : type.method_5897();
    }

    /** getCustomName */
    public class_2561 method_5797() {
        return customName;
    }

    /** setCustomName */
    public void method_5665(class_2561 name) {
        customName = name;
    }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) {
        customNameVisible = visible;
    }

    /** getCommandTags */
    public Set<String> method_5752() {
        return commandTags;
    }

    /** addCommandTag: false when already present or 1024 tags are held. */
    public boolean method_5780(String tag) {
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    /** getDataTracker */
    public class_2945 method_5841() {
        return dataTracker;
    }

    /** getDamageSources */
    public class_8109 method_48923() {
        return world.method_48963();
    }

    /** isSpectator */
    public boolean method_7325() {
        return false;
    }

    // ---- life ----

    /** isRemoved */
    public boolean method_31481() {
        return removed;
    }

    /** discard: removes the entity from its world. */
    public void method_31472() {
        removed = true;
    }

    /** isAlive */
    public boolean method_5805() {
        return !removed;
    }

    /**
     * damage: plain entities are not hurt; living entities override this.
     */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    /** isOnFire: the stand-in has no fire. */
    public boolean method_5809() {
        return false;
    }

    // ---- position and motion ----

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getY */
    public double method_23318() {
        return y;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }

    /** getPos */
    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    /** getBlockX */
    public int method_31477() {
        return (int) Math.floor(x);
    }

    /** getBlockY */
    public int method_31478() {
        return (int) Math.floor(y);
    }

    /** getBlockZ */
    public int method_31479() {
        return (int) Math.floor(z);
    }

    /** getBlockPos */
    public class_2338 method_24515() {
        return new class_2338(method_31477(), method_31478(), method_31479());
    }

    /** getHeight */
    public float method_17682() {
        return type.height;
    }

    /** getEyeY */
    public double method_23320() {
        return y + type.eyeHeight;
    }

    /** getEyePos */
    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    /** getBodyY: the height at the given fraction of the entity's height. */
    public double method_23323(double heightScale) {
        return y + method_17682() * heightScale;
    }

    /** getBoundingBox */
    public class_238 method_5829() {
        return new class_238(boxMinX(), y, boxMinZ(), boxMinX() + width(), y + method_17682(), boxMinZ() + width());
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** refreshPositionAndAngles */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** getVelocity */
    public class_243 method_18798() {
        return velocity;
    }

    /** setVelocity */
    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** setVelocity */
    public void method_18800(double x, double y, double z) {
        velocity = new class_243(x, y, z);
    }

    /** isOnGround */
    public boolean method_24828() {
        return onGround;
    }

    /** getYaw */
    public float method_36454() {
        return yaw;
    }

    /** getPitch */
    public float method_36455() {
        return pitch;
    }

    /** getRotationVec: the unit vector the entity faces. */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        return new class_243(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** getHorizontalFacing */
    public class_2350 method_5735() {
        class_2350[] byQuarter = {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043,
                class_2350.field_11034};
        return byQuarter[(int) Math.floor(yaw / 90.0 + 0.5) & 3];
    }

    /** setPose */
    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    /** isSneaking */
    public boolean method_5715() {
        return sneaking;
    }

    /** setSneaking */
    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** isSprinting */
    public boolean method_5624() {
        return sprinting;
    }

    /** setSprinting */
    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isTouchingWater: water in the block at the feet. */
    public boolean method_5799() {
        return world.isWater(method_24515());
    }

    /** isSubmergedInWater: water at eye height. */
    public boolean method_5869() {
        return world.isWater(new class_2338(method_31477(), (int) Math.floor(method_23320()), method_31479()));
    }

    // ---- distances ----

    /** squaredDistanceTo */
    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** squaredDistanceTo */
    public double method_5707(class_243 pos) {
        return method_5649(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** squaredDistanceTo */
    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }

    /** distanceTo */
    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(method_5858(other));
    }

    // ---- NBT ----

    /** writeNbt: UUID, position, motion, rotation, name, tags, then the subclass data. */
    public class_2487 method_5647(class_2487 nbt) {
        nbt.method_25927("UUID", uuid);
        nbt.method_10582("Pos", x + "," + y + "," + z);
        nbt.method_10582("Motion", velocity.field_1352 + "," + velocity.field_1351 + "," + velocity.field_1350);
        nbt.method_10582("Rotation", yaw + "," + pitch);
        if (customName != null) nbt.method_10582("CustomName", customName.getString());
        nbt.method_10556("CustomNameVisible", customNameVisible);
        nbt.method_10582("Tags", String.join("\n", commandTags));
        writeCustomDataToNbt(nbt);
        return nbt;
    }

    /** readNbt: the reverse of {@link #method_5647}. */
    public void method_5651(class_2487 nbt) {
        if (nbt.method_10545("UUID")) uuid = nbt.method_25926("UUID");
        if (nbt.method_10545("Pos")) {
            double[] p = doubles(nbt.method_10558("Pos"));
            method_5814(p[0], p[1], p[2]);
        }
        if (nbt.method_10545("Motion")) {
            double[] v = doubles(nbt.method_10558("Motion"));
            method_18800(v[0], v[1], v[2]);
        }
        if (nbt.method_10545("Rotation")) {
            double[] r = doubles(nbt.method_10558("Rotation"));
            yaw = (float) r[0];
            pitch = (float) r[1];
        }
        customName = nbt.method_10545("CustomName") ? class_2561.method_43470(nbt.method_10558("CustomName")) : null;
        customNameVisible = nbt.method_10577("CustomNameVisible");
        commandTags.clear();
        String tags = nbt.method_10558("Tags");
        if (!tags.isEmpty()) commandTags.addAll(java.util.List.of(tags.split("\n")));
        readCustomDataFromNbt(nbt);
    }

    private static double[] doubles(String csv) {
        String[] parts = csv.split(",");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i]);
        return out;
    }

    /** writeCustomDataToNbt */
    public void writeCustomDataToNbt(class_2487 nbt) {
    }

    /** readCustomDataFromNbt */
    public void readCustomDataFromNbt(class_2487 nbt) {
    }
}
