// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The property's name, as in {@code facing}. */
    public String getName() {
        return name;
    }

    /** The type of the values. */
    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every value, in order. */
    public abstract List<T> getPossibleValues();

    /** The name of a value, as written in state strings. */
    public abstract String getName(T value);

    /** The value with the given name, if any. */
    public Optional<T> getValue(String valueName) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(valueName)).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
