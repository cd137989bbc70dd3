// Stand-in for Minecraft's EntityView (net.minecraft.world.EntityView), only what the mod calls.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public interface class_1924 {
    /** getPlayers */
    List<? extends class_1657> method_18456();

    /** getClosestPlayer within maxDistance (negative: any distance); ignoreCreative skips creative players. */
    class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative);

    /** getClosestPlayer */
    class_1657 method_18460(class_1297 entity, double maxDistance);

    /** getPlayerByUuid */
    class_1657 method_18470(UUID uuid);

    /** getOtherEntities */
    List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate);

    /** getOtherEntities, spectators excluded */
    List<class_1297> method_8335(class_1297 except, class_238 box);

    /** getEntitiesByClass */
    <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate);
}
