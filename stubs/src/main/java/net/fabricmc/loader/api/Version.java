// Stand-in for Fabric Loader's Version (net.fabricmc.loader.api.Version), only what the mod calls.
package net.fabricmc.loader.api;

/** A mod version as written in fabric.mod.json. */
public interface Version {
    String getFriendlyString();
}
