// Stand-in for com.mojang.datafixers.DataFixer (Mojang's data fixer library): only what the mod uses.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

/** Updates saved data of one type from an older data version to a newer one. */
public interface DataFixer {
    /** The input brought from {@code version} up to {@code newVersion}. */
    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}
