// Stand-in for Fabric API's ServerLivingEntityEvents (net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents), only what is used.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1282;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    /**
     * Fired after a living entity took damage (or blocked it with a shield), unless it was killed.
     * {@code baseDamageTaken} is the damage dealt; {@code damageTaken} the health actually lost.
     */
    public static final Event<AfterDamage> AFTER_DAMAGE = EventFactory.createArrayBacked(AfterDamage.class,
            callbacks -> (entity, source, baseDamageTaken, damageTaken, blocked) -> {
                for (AfterDamage c : callbacks) c.afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
            });

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(class_1309 entity, class_1282 source, float baseDamageTaken, float damageTaken, boolean blocked);
    }
}
