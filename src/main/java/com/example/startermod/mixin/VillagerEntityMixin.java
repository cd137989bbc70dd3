package com.example.startermod.mixin;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.Graves;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1807;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin onto the villager entity to inject smart brain behaviour.
 */
@Mixin(class_1646.class)
public abstract class VillagerEntityMixin implements ISmartVillager {

    /**
     * Null until getSmartBrain() or a successful NBT read sets it. hasSmartBrain() checks it
     * without creating one.
     */
    @Unique
    private VillagerBrain startermod_smartBrain;

    /**
     * Sapience-assigned cosmetic "genes" packed into one int, synced to the
     * client via a tracked data int.
     */
    @Unique
    private static final class_2940<Integer> STARTERMOD_GENES =
        class_2945.method_12791(class_1646.class, class_2943.field_13327);

    /**
     * Registers the genes tracked data with a default of 0.
     */
    @Inject(method = "initDataTracker", at = @At("TAIL"), require = 1)
    private void startermod_initGenes(class_2945.class_9222 builder, CallbackInfo ci) {
        // Must be registered here, or reads and writes of STARTERMOD_GENES have no entry. A
        // villager that was never assigned genes reads 0.
        builder.method_56912(STARTERMOD_GENES, 0);
    }

    /**
     * Packed genes as currently held in the tracked data.
     */
    @Override
    public int getSapienceGenes() {
        return ((class_1646) (Object) this).method_5841().method_12789(STARTERMOD_GENES);
    }

    @Override
    public void setSapienceGenes(int packed) {
        ((class_1646) (Object) this).method_5841().method_12778(STARTERMOD_GENES, packed);
    }

    /**
     * Lazily fetch or create the smart brain for this villager.
     */
    @Override
    public VillagerBrain getSmartBrain() {
        // The manager is asked only once per entity; later calls return the cached field.
        if (startermod_smartBrain == null) {
            class_1646 self = (class_1646)(Object)this;
            startermod_smartBrain = SmartVillagerManager.getInstance().getOrCreateBrain(self);
        }
        return startermod_smartBrain;
    }

    @Override
    public boolean hasSmartBrain() {
        return startermod_smartBrain != null;
    }

    /**
     * Runs the smart brain every server-side mob tick and, while Sapience is
     * enabled, cancels the vanilla mobTick.
     */
    @Inject(method = "mobTick", at = @At("HEAD"), cancellable = true, require = 1)
    private void startermod_onMobTick(CallbackInfo ci) {
        class_1646 self = (class_1646)(Object)this;

        // The brain runs only on the server side, so nothing is counted or ticked on the client.
        if (self.method_37908().method_8608()) return;

        Diagnostics.get().noteMobTick();

        // Never let an exception in our tick propagate into vanilla's mobTick.
        // Catch, log, and degrade.
        try {
            getSmartBrain().tick();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.tick", t);
            // onTickException is guarded too, so a second failure while recovering still cannot
            // escape into the vanilla tick.
            try { getSmartBrain().onTickException(); } catch (Throwable ignored) {}
        }

        // Cancel vanilla's mobTick whenever Sapience is enabled.
        if (SapienceConfig.get().enabled) {
            // The cancel happens even when tick() threw. With enabled false, the brain still ticks
            // and vanilla mobTick runs as well.
            ci.cancel();
        }
    }

    /**
     * Intercept right-click to do our friendly greeting instead of opening trades.
     * Spawn eggs and name tags keep their vanilla behaviour.
     */
    @Inject(method = "interactMob", at = @At("HEAD"), cancellable = true, require = 1)
    private void startermod_onInteract(class_1657 player, class_1268 hand,
                                        CallbackInfoReturnable<class_1269> cir) {
        class_1646 self = (class_1646)(Object)this;
        class_1799 held = player.method_5998(hand);
        // These two item types return before any cancel, so the vanilla handling applies to them.
        if (held.method_7909() instanceof class_1826) return;
        if (held.method_7909() instanceof class_1807) return;

        if (self.method_37908().method_8608()) {
            // On the client the result is set without touching the brain, so vanilla interaction
            // runs on neither side for other items.
            cir.setReturnValue(class_1269.field_5812);
            return;
        }

        VillagerBrain brain = getSmartBrain();

        if (player.method_5715() && !held.method_7960()) {
            // Sneak + right-click with an item = give one of the held stack to
            // the villager.
            brain.onReceiveGift(player, held.method_46651(1));
            // The held stack shrinks by one unless the player is in creative mode.
            if (!player.method_31549().field_7477) {
                held.method_7934(1);
            }
        } else if (player.method_5715() && held.method_7960()) {
            brain.onSneakInteract(player);
        } else {
            brain.onPlayerInteract(player);
        }

        cir.setReturnValue(class_1269.field_5812);
    }

    /**
     * Save smart brain data to NBT.
     */
    @Inject(method = "writeCustomDataToNbt", at = @At("RETURN"), require = 1)
    private void startermod_writeNbt(class_2487 nbt, CallbackInfo ci) {
        if (hasSmartBrain()) {
            // Only an existing brain is written, so saving never creates one and a villager that
            // was never touched gets no sapience_brain key.
            nbt.method_10566("sapience_brain", getSmartBrain().toNbt());
        }
    }

    /**
     * Load smart brain data from NBT.
     */
    @Inject(method = "readCustomDataFromNbt", at = @At("RETURN"), require = 1)
    private void startermod_readNbt(class_2487 nbt, CallbackInfo ci) {
        if (nbt.method_10545("sapience_brain")) {
            class_1646 self = (class_1646)(Object)this;
            try {
                startermod_smartBrain = VillagerBrain.fromNbt(self, nbt.method_10562("sapience_brain"));
                // Registers the loaded brain under this villager's UUID, so manager lookups share
                // this instance instead of creating another.
                SmartVillagerManager.getInstance()
                    .setBrain(self.method_5667(), startermod_smartBrain);
                // Genes are pushed only when enableGeneColors is on; otherwise the tracked value
                // keeps whatever it held.
                if (SapienceConfig.get().enableGeneColors) {
                    setSapienceGenes(startermod_smartBrain.getGenome().packColor());
                }
            } catch (Throwable t) {
                Diagnostics.get().exception("VillagerBrain.fromNbt", t);
                // Fall through with a null brain — getSmartBrain() lazily
                // creates a fresh one on next use.
                startermod_smartBrain = null;
            }
        }
    }

    /**
     * Handle villager death — clean up brain, give memorial, notify family.
     */
    @Inject(method = "onDeath", at = @At("HEAD"), require = 1)
    private void startermod_onDeath(class_1282 source, CallbackInfo ci) {
        class_1646 self = (class_1646)(Object)this;
        // Death bookkeeping runs on the server side only.
        if (self.method_37908().method_8608()) return;

        // Compose obituary + chronicle.
        String who = self.method_5797() != null ? self.method_5797().getString() : "A villager";
        String causeId = source != null
            ? source.method_5525()
            : null;
        // killerName is null when there is no source or no attacker; with no source,
        // Graves.deathSentence receives nulls for both causeId and killerName.
        String killerName = source != null && source.method_5529() != null
            ? source.method_5529().method_5477().getString() : null;
        String obituary = Graves.deathSentence(who, causeId, killerName);
        Chronicle.record(Chronicle.Category.DEATH, self.method_5667(), null, -1, obituary);
        class_1297 killer = source != null ? source.method_5529() : null;
        String killerClass = killer == null ? "ENV"
            : killer instanceof class_1646 ? "VILLAGER"
            : killer instanceof class_1657 ? "PLAYER" : "MOB";
        Diagnostics.get().event("DEATH", self,
            "cause=" + (source != null ? source.method_5525() : "unknown")
                + " killer=" + killerClass);

        // Drop the villager's carried inventory on death so items are
        // recoverable.
        VillagerBrain dying = getSmartBrain();
        if (dying != null && self.method_37908() instanceof class_3218 dropWorld) {
            dying.getInventory().dropAll(dropWorld);
        }

        // Cancel any active work.
        if (dying != null) dying.getBuildingSystem().cancelBuilding();
        if (dying != null) dying.getGatheringSystem().stopTask();

        // The brain is removed only after the inventory drop and work cancellation, which both go
        // through it.
        SmartVillagerManager.getInstance().removeBrain(self.method_5667());
        // Free any tasks this villager was working on so others can claim them.
        TaskClaimRegistry.get().releaseAll(self.method_5667());
        // Remove from society
        SocietySystem.getInstance().onVillagerDeath(self.method_5667());

        // Record death location as burial site if near the village centre,
        // place a grave marker and tell nearby players.
        class_2338 deathPos = self.method_24515();
        VillageManager vm = VillageManager.getInstance();
        class_2338 villageCenter = vm.getVillageCenter(self.method_5667());
        // A burial site is recorded only when the death is within 64 of this villager's village
        // centre.
        if (villageCenter != null && deathPos.method_19771(villageCenter, 64)) {
            vm.addBurialSite(deathPos);
            if (self.method_37908() instanceof class_3218 sw) {
                Graves.place(sw, self, source);
                // Broadcast to nearby players so the event is visible.
                class_2561 notice = class_2561.method_43470("§7☠ " + obituary);
                for (class_3222 p : sw.method_18456()) {
                    // The notice reaches players within 100 of the centre, a wider radius than the
                    // 64 used for burial.
                    if (p.method_24515().method_19771(villageCenter, 100)) p.method_7353(notice, false);
                }
            }
        }

        // Notify family members and collect living villagers within 24 blocks
        // as witnesses.
        UUID deadId = self.method_5667();
        List<VillagerBrain> witnesses = new ArrayList<>();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 witness = brain.getVillager();
            // Skips missing entities, the dying villager itself, and any villager that is not
            // alive.
            if (witness == null || witness == self || !witness.method_5805()) continue;

            FamilySystem fam = brain.getFamilySystem();
            if (deadId.equals(fam.getPartnerId())) {
                fam.onPartnerDeath();
            }
            if (fam.getChildren().contains(deadId)) {
                fam.onChildDeath(deadId);
            }

            // Candidate witness for nearby-death propagation.
            if (witness.method_5739(self) < 24.0F) {
                witnesses.add(brain);
            }
        }
        // Every witness is notified; only the closest MAX_DEATH_VOICES are
        // flagged as voiced.
        witnesses.sort(Comparator
            .comparingDouble((VillagerBrain b) -> b.getVillager().method_5858(self))
            .thenComparing(b -> b.getVillager().method_5667()));
        for (int i = 0; i < witnesses.size(); i++) {
            witnesses.get(i).onNearbyVillagerDeath(self, i < MAX_DEATH_VOICES);
        }
    }

    /**
     * Caps how many witnesses are flagged as voiced; any further witnesses are still notified.
     */
    @Unique
    private static final int MAX_DEATH_VOICES = 3;
}
