// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api.FabricLoader), only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/** The loader as the mod sees it: loaded mods and the game's folders. */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The mod with this id, if it was found on the class path. */
    Optional<ModContainer> getModContainer(String id);

    /** The working directory the game runs in. */
    Path getGameDir();

    /** {@code config/} under the game directory, created if missing. */
    Path getConfigDir();
}
