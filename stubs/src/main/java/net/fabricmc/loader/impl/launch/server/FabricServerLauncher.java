// Stand-in for Fabric Loader's server launcher (net.fabricmc.loader.impl.launch.server.FabricServerLauncher).
package net.fabricmc.loader.impl.launch.server;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/** Boots the loader and starts the game's server main through the transforming class loader. */
public final class FabricServerLauncher {

    private FabricServerLauncher() {}

    public static void main(String[] args) throws Throwable {
        ClassLoader classes = FabricLoaderImpl.boot();
        Thread.currentThread().setContextClassLoader(classes);
        try {
            Class.forName("net.minecraft.server.Main", false, classes)
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
