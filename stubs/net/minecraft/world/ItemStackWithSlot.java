// Stand-in for Minecraft's net.minecraft.world.ItemStackWithSlot: only what the mod uses.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/** A stack with the container slot it sits in, as containers save their contents. */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    /** A stack's fields plus {@code Slot} (a byte, read as 0-255). */
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BYTE.fieldOf("Slot").xmap(b -> b & 0xFF, s -> (byte) s.intValue()).forGetter(ItemStackWithSlot::slot),
            ItemStack.MAP_CODEC.forGetter(ItemStackWithSlot::stack)
    ).apply(i, ItemStackWithSlot::new));

    /** Whether the slot exists in a container of {@code size} slots. */
    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
