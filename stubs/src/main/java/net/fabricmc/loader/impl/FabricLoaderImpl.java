// Stand-in for Fabric Loader's implementation (net.fabricmc.loader.impl.FabricLoaderImpl): finds the mods,
// boots Mixin, builds the transforming class loader and runs the mods' main entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.launch.MixinHostService;
import net.fabricmc.loader.impl.launch.TransformingClassLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * The loader. Mixin keeps its state per JVM and makes one transformer per JVM, so {@link #boot()} and
 * {@link #initializeMods()} each do their work once and later calls return at once.
 */
public final class FabricLoaderImpl implements FabricLoader {

    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private static final Logger LOG = LoggerFactory.getLogger("FabricLoader");

    private static TransformingClassLoader loader;
    private static boolean modsInitialized;
    private List<ModInfo> mods;

    private FabricLoaderImpl() {}

    /** Every {@code fabric.mod.json} on the class path, read on first use. */
    private synchronized List<ModInfo> mods() {
        if (mods == null) {
            List<ModInfo> found = new ArrayList<>();
            try {
                Enumeration<URL> files = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        found.add(ModInfo.parse(r));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read fabric.mod.json", e);
            }
            mods = List.copyOf(found);
        }
        return mods;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods().stream().filter(m -> m.id().equals(id)).<ModContainer>map(m -> m).findFirst();
    }

    @Override
    public Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + dir, e);
        }
    }

    /**
     * Boots Mixin with every mod's mixin configs, moves it to the DEFAULT phase and returns the class
     * loader that applies the mixins. Game and mod classes must be reached through it, by name.
     */
    public static synchronized ClassLoader boot() {
        if (loader != null) return loader;
        List<ModInfo> mods = INSTANCE.mods();
        LOG.info("Loading {} mod(s): {}", mods.size(),
                mods.stream().map(m -> m.id() + " " + m.version()).collect(Collectors.joining(", ")));
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (ModInfo mod : mods) {
            for (String config : mod.mixinConfigs()) Mixins.addConfiguration(config);
        }
        Map<String, Config> accepted = Mixins.getConfigs().stream().collect(Collectors.toMap(Config::getName, c -> c));
        for (ModInfo mod : mods) {
            for (String name : mod.mixinConfigs()) {
                Config config = accepted.get(name);
                if (config == null) {
                    throw new IllegalStateException("Mixin config " + name + " of mod " + mod.id() + " was rejected");
                }
                // Mixin names the mod in its messages from this decoration.
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id());
                LOG.info("Mixin config {} of mod {} accepted", name, mod.id());
            }
        }
        try {
            // Configs belong to the DEFAULT environment; nothing applies before Mixin reaches it.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to the DEFAULT phase", e);
        }
        MixinHostService service = (MixinHostService) MixinService.getService();
        loader = new TransformingClassLoader(FabricLoaderImpl.class.getClassLoader(), service.createTransformer());
        service.setClassLoader(loader);
        return loader;
    }

    /** Boots if needed, then creates and runs every mod's {@code main} entrypoint, once per JVM. */
    public static synchronized void initializeMods() {
        if (modsInitialized) return;
        modsInitialized = true;
        ClassLoader classes = boot();
        for (ModInfo mod : INSTANCE.mods()) {
            for (String entrypoint : mod.mainEntrypoints()) {
                ModInitializer init;
                try {
                    init = (ModInitializer) Class.forName(entrypoint, true, classes).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + entrypoint + " of mod " + mod.id(), e);
                }
                init.onInitialize();
                LOG.info("Initialised main entrypoint {} of mod {}", entrypoint, mod.id());
            }
        }
    }
}
