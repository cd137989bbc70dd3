package com.example.startermod;

import net.fabricmc.loader.impl.launch.TransformingClassLoader;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class StarterModTest {

    /** Without the loader's JUnit listener the tests would silently run against classes without mixins. */
    @Test
    void testsAndModAreLoadedThroughTheTransformingLoader() {
        assertInstanceOf(TransformingClassLoader.class, getClass().getClassLoader());
        assertInstanceOf(TransformingClassLoader.class, StarterMod.class.getClassLoader());
    }
}
