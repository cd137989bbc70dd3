// Stand-in for Fabric Loader's ModMetadata (net.fabricmc.loader.api.metadata.ModMetadata), only what is called.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** The fields of a mod's fabric.mod.json that the loader and the mod read. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
