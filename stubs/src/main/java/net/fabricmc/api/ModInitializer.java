// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api.ModInitializer), the "main" entrypoint type.
package net.fabricmc.api;

/** A mod's common entrypoint; the loader calls it once, when the server starts. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
