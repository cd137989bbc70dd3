package com.example.startermod.villager.coordination;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;

/**
 * Short-lived claims on work targets (blocks, animals, dropped items), keyed by block position, so
 * two villagers do not go for the same one. A claim expires at its world time; expired claims
 * block no one and are purged lazily.
 */
public final class TaskClaimRegistry {
    private static final TaskClaimRegistry INSTANCE = new TaskClaimRegistry();

    public static TaskClaimRegistry get() { return INSTANCE; }

    private record Claim(UUID owner, long expiresAt) {}

    /** Keys are immutable copies: callers pass mutable cursors. */
    private final Map<class_2338, Claim> claims = new HashMap<>();
    private long lastPurge = Long.MIN_VALUE;
    private static final int PURGE_INTERVAL = 200;

    TaskClaimRegistry() {}

    /** True when a claim on pos that is still live at {@code now} belongs to someone else. */
    public boolean isClaimedByOther(class_2338 pos, UUID self, long now) {
        Claim c = claims.get(pos);
        return c != null && c.expiresAt > now && !c.owner.equals(self);
    }

    /**
     * Claims pos for {@code ttlTicks}. False when another live claim holds it; claiming again as
     * the owner refreshes the expiry.
     */
    public boolean tryClaim(class_2338 pos, UUID self, long now, int ttlTicks) {
        purgeExpired(now);
        if (isClaimedByOther(pos, self, now)) return false;
        claims.put(pos.method_10062(), new Claim(self, now + ttlTicks));
        return true;
    }

    /** Drops the owner's claim on pos; another owner's claim is left alone. */
    public void release(class_2338 pos, UUID owner) {
        Claim c = claims.get(pos);
        if (c != null && c.owner.equals(owner)) claims.remove(pos);
    }

    public void releaseAll(UUID owner) {
        claims.values().removeIf(c -> c.owner.equals(owner));
    }

    /** Claims held, expired ones not yet purged included. */
    public int size() { return claims.size(); }

    public void clear() {
        claims.clear();
        lastPurge = Long.MIN_VALUE;
    }

    private void purgeExpired(long now) {
        // A clock that went backwards (a new world) also triggers a purge.
        if (now >= lastPurge && now < lastPurge + PURGE_INTERVAL) return;
        lastPurge = now;
        claims.values().removeIf(c -> c.expiresAt <= now);
    }
}
