package com.example.startermod;

import com.example.startermod.config.SapienceConfig;

import net.fabricmc.api.ModInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main entrypoint (fabric.mod.json "main"), run once by the loader when the server starts.
 */
public class StarterMod implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("sapience");

    @Override
    public void onInitialize() {
        // Writes config/sapience.json with the defaults on the first start; loads (and migrates) it after.
        SapienceConfig.load();
        LOGGER.info("Sapience initialised");
    }
}
