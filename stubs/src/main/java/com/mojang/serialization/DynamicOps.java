// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization.DynamicOps), only what the codecs call.
package com.mojang.serialization;

import java.util.Map;

/** Builds values of a serialized format T. */
public interface DynamicOps<T> {
    T createString(String value);

    T createMap(Map<T, T> map);
}
