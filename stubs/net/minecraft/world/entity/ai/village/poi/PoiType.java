// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: only what the mod uses.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** A kind of point of interest: which block states are one, and how many mobs may claim each. */
public final class PoiType {
    private final Predicate<BlockState> matchingStates;
    private final int maxTickets;

    public PoiType(Predicate<BlockState> matchingStates, int maxTickets) {
        this.matchingStates = matchingStates;
        this.maxTickets = maxTickets;
    }

    public int maxTickets() { return maxTickets; }

    /** Whether a block in {@code state} is a point of this kind. */
    public boolean is(BlockState state) { return matchingStates.test(state); }
}
