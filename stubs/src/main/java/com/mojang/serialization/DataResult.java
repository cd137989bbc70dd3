// Stand-in for DataFixerUpper's DataResult (com.mojang.serialization.DataResult), only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;

/** The outcome of an encode; the stand-in's codecs always succeed. */
public final class DataResult<R> {
    private final R value;

    private DataResult(R value) { this.value = value; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value); }

    public Optional<R> result() { return Optional.ofNullable(value); }
}
