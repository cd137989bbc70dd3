package com.example.startermod;

import com.example.startermod.command.SapienceCommands;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.communication.DebugOverlay;
import com.example.startermod.villager.communication.SpeechBubbles;
import com.example.startermod.villager.communication.VillagerSpeech;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.VillageManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1646;
import net.minecraft.class_2561;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main entrypoint (fabric.mod.json "main"), run once by the loader when the server starts.
 * It registers with the host what nothing else starts: the commands, the per-tick work of the
 * bubbles, the overlay and the village-wide systems, the clean-up between worlds, the damage
 * hook that hands a villager's hurt to its brain, and the welcome a joining player gets.
 */
public class StarterMod implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("sapience");

    @Override
    public void onInitialize() {
        // Writes config/sapience.json with the defaults on the first start; loads (and migrates) it after.
        SapienceConfig.load();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                SapienceCommands.register(dispatcher));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            SpeechBubbles.tick(server);
            DebugOverlay.tick(server);
            VillageManager.getInstance().tick(server);
            SocietySystem.getInstance().tick(server.method_30002());
            ReligionSystem.getInstance().tick(server.method_30002());
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Displays stranded by a crash or restart, and per-session hints and echoes.
            SpeechBubbles.sweepOrphans(server);
            VillagerSpeech.clear();
            VillagerBrain.resetSession();
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Nothing that holds entities, UUIDs or world times may leak into the next world.
            SpeechBubbles.clear();
            VillagerSpeech.clear();
            VillagerBrain.resetSession();
            SmartVillagerManager.getInstance().clear();
            VillageManager.getInstance().clear();
            TaskClaimRegistry.get().clear();
            SocietySystem.getInstance().clear();
            ReligionSystem.getInstance().clear();
            Chronicle.clear();
            Diagnostics.get().close();
        });

        // Blocked hits too: onDamaged lets an axe disable the villager's raised shield.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            if (entity instanceof class_1646 villager && !villager.method_37908().method_8608()
                    && villager instanceof ISmartVillager smart) {
                smart.getSmartBrain().onDamaged(source, damageTaken);
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (!SapienceConfig.get().showWelcome) return;
            handler.field_14140.method_7353(SapienceCommands.versionLine(), false);
            handler.field_14140.method_7353(class_2561.method_43470(SapienceCommands.HELP_POINTER), false);
        });

        LOGGER.info("Sapience initialised");
    }
}
