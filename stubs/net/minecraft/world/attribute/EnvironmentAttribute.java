// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: only what the mod uses.
package net.minecraft.world.attribute;

/** A property of a dimension's environment, with the value it has in the overworld. */
public final class EnvironmentAttribute<Value> {
    private final Value defaultValue;

    EnvironmentAttribute(Value defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value where nothing overrides it. */
    public Value defaultValue() {
        return defaultValue;
    }
}
