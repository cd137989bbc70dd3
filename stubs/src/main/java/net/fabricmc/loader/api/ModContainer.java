// Stand-in for Fabric Loader's ModContainer (net.fabricmc.loader.api.ModContainer), only what the mod calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
