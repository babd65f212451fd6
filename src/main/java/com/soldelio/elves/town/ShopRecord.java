package com.soldelio.elves.town;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/**
 * An elf-built shop: its id, origin and bill container.
 * Stored in {@link TownRegistry}'s
 * saved data.
 */
public record ShopRecord(UUID shopId, BlockPos origin, BlockPos billContainer) {
    /**
     * All three fields are required, so a saved shop missing "id", "origin" or "bill" fails to
     * decode.
     */
    public static final Codec<ShopRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(ShopRecord::shopId),
            BlockPos.CODEC.fieldOf("origin").forGetter(ShopRecord::origin),
            BlockPos.CODEC.fieldOf("bill").forGetter(ShopRecord::billContainer)
    ).apply(i, ShopRecord::new));
}
