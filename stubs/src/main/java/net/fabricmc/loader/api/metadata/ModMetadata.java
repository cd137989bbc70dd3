// Stand-in for Fabric Loader's ModMetadata (net.fabricmc.loader.api.metadata.ModMetadata), only what is called.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What the mod reads of its fabric.mod.json: the version. */
public interface ModMetadata {
    Version getVersion();
}
