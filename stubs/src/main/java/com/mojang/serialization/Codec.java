// Stand-in for DataFixerUpper's Codec (com.mojang.serialization.Codec), only what the mod calls.
package com.mojang.serialization;

/** Encodes values of type A into any format described by a {@link DynamicOps}. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
