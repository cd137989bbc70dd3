/*
 * Tests TaskClaimRegistry, where an owner UUID claims a position with tryClaim(pos, owner, now,
 * duration) and holds it until now plus duration. A live claim keeps other owners out while its
 * owner can renew it. release frees a spot only for its owner, releaseAll frees all of an owner's
 * spots, and expired claims are dropped from the count.
 */
package com.example.startermod.villager.coordination;

import java.util.UUID;

import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaskClaimRegistryTest {

    private final TaskClaimRegistry claims = new TaskClaimRegistry();
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();
    private final class_2338 log = new class_2338(1, 64, 1);

    @Test
    void aLiveClaimKeepsOthersOutUntilItExpires() {
        // A claim at tick 100 for 200 ticks still holds at 299.
        assertTrue(claims.tryClaim(log, a, 100, 200));
        assertTrue(claims.isClaimedByOther(log, b, 299));
        assertFalse(claims.isClaimedByOther(log, a, 299));
        assertFalse(claims.tryClaim(log, b, 299, 200));
        // The owner renews at 250, moving the expiry to 450, so the spot is held at 449, free at
        // 450, and b can take it then.
        assertTrue(claims.tryClaim(log, a, 250, 200), "the owner refreshes its claim");
        assertTrue(claims.isClaimedByOther(log, b, 449));
        assertFalse(claims.isClaimedByOther(log, b, 450));
        assertTrue(claims.tryClaim(log, b, 450, 60));
    }

    @Test
    void aMutableCursorIsCopiedSoMovingItLeavesTheClaimInPlace() {
        // The mutable cursor is moved after claiming; the claim must stay at 1,64,1, so the
        // registry keeps its own fixed copy of the position.
        class_2338.class_2339 cursor = new class_2338.class_2339().method_10103(1, 64, 1);
        claims.tryClaim(cursor, a, 0, 200);
        cursor.method_10103(2, 64, 2);
        assertTrue(claims.isClaimedByOther(log, b, 10));
        assertFalse(claims.isClaimedByOther(new class_2338(2, 64, 2), b, 10));
    }

    @Test
    void onlyTheOwnerReleases() {
        class_2338 other = new class_2338(5, 64, 5);
        claims.tryClaim(log, a, 0, 200);
        claims.tryClaim(other, a, 0, 200);
        // A release by b, who does not own the claim, has no effect.
        claims.release(log, b);
        assertTrue(claims.isClaimedByOther(log, b, 10));
        claims.release(log, a);
        assertFalse(claims.isClaimedByOther(log, b, 10));
        // releaseAll drops the remaining claim owned by a.
        claims.releaseAll(a);
        assertFalse(claims.isClaimedByOther(other, b, 10));
    }

    @Test
    void expiredClaimsArePurged() {
        // a's claim from tick 0 for 60 ticks has expired by 1000, so only b's claim is counted.
        claims.tryClaim(log, a, 0, 60);
        claims.tryClaim(new class_2338(9, 64, 9), b, 1000, 60);
        assertEquals(1, claims.size());
    }
}
