// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what the mod uses.
package net.minecraft.util;

/** A value with a stable lower-case name, as block state property values have. */
public interface StringRepresentable {
    /** The name used in saves and state strings. */
    String getSerializedName();
}
