// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what the mod uses.
package net.minecraft.world.entity;

/** Left or right arm. */
public enum HumanoidArm {
    LEFT,
    RIGHT
}
