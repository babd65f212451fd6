// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: only what the
// mod uses. There are no modifiers, so the value is the clamped base.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** One entity's value of one attribute. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }

    /** The base value clamped into the attribute's range. */
    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
