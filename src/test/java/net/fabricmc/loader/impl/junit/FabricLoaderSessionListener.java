// Stand-in for Fabric Loader's JUnit support (net.fabricmc.loader.impl.junit.FabricLoaderLauncherSessionListener).
package net.fabricmc.loader.impl.junit;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Boots the loader before JUnit looks for tests, so test classes, the mod and the game are loaded through
 * the transforming class loader, with the mixins applied.
 */
public class FabricLoaderSessionListener implements LauncherSessionListener {

    private ClassLoader saved;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        saved = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(FabricLoaderImpl.boot());
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(saved);
    }
}
