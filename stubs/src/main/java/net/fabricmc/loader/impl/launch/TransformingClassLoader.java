// Stand-in for Fabric Loader's class loader (net.fabricmc.loader.impl.launch.knot.KnotClassLoader).
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.IClassTracker;

/**
 * Loads the game and the mods with their mixins applied. Libraries, JUnit, Maven and the loader itself
 * come from the parent, so their state is shared with code outside this loader.
 */
public final class TransformingClassLoader extends ClassLoader implements IClassTracker {

    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.google.", "org.slf4j.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.maven.", "org.codehaus.", "net.fabricmc.loader.", "net.fabricmc.api."};

    private final IMixinTransformer transformer;
    /** Mixin classes, which must never be loaded as classes of their own. */
    private final Set<String> invalid = ConcurrentHashMap.newKeySet();

    public TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("transforming", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return getParent().loadClass(name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Reads the class from the parent, lets Mixin transform (or generate) it, and defines the result. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (invalid.contains(name)) throw new ClassNotFoundException(name + " is a mixin and cannot be loaded");
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in != null ? in.readAllBytes() : null;
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public void registerInvalidClass(String name) {
        invalid.add(name);
    }

    @Override
    public boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    public String getClassRestrictions(String name) {
        return "";
    }
}
