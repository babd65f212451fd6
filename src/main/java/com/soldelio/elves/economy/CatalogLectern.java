package com.soldelio.elves.economy;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places the colony manifest book on a lectern and counts how often that
 * landed or missed.
 */
public final class CatalogLectern {
    /**
     * PLACED and MISSED are shared instances; compare with ok(), not by counts.
     */
    public record Result(int placed, int missed) {
        public static final Result PLACED = new Result(1, 0);
        public static final Result MISSED = new Result(0, 1);

        public boolean ok() { return missed == 0; }
    }

    private CatalogLectern() {}

    /**
     * Process-wide counters shared by every caller. Atomic, so concurrent binds do not lose
     * counts.
     */
    private static final AtomicInteger PLACED_TOTAL = new AtomicInteger();
    private static final AtomicInteger MISSED_TOTAL = new AtomicInteger();

    /**
     * Put {@code book} on the lectern at {@code pos}. MISS if the block is not a
     * lectern, has no lectern block entity, or the book is empty. An empty
     * lectern takes the book through vanilla {@code tryPlaceBook}; an occupied
     * one gets its book replaced on the block entity. Counts as PLACED only if
     * the book actually landed.
     */
    public static Result bind(ServerLevel level, BlockPos pos, ItemStack book) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LecternBlock)
                || !(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern)
                || book.isEmpty()) {
            return miss();
        }
        if (!state.getValue(LecternBlock.HAS_BOOK)) {
            // No player is passed; a false result counts as a miss.
            if (!LecternBlock.tryPlaceBook(null, level, pos, state, book)) return miss();
        } else {
            // HAS_BOOK is already true here, so only the block entity's book is swapped and marked
            // changed.
            lectern.setBook(book);
            lectern.setChanged();
        }
        // Re-read the block state, because placement replaces it. Both the entity and the state
        // property must show the book.
        boolean landed = lectern.hasBook() && level.getBlockState(pos).getValue(LecternBlock.HAS_BOOK);
        return landed ? placed() : miss();
    }

    public static int placedTotal() { return PLACED_TOTAL.get(); }

    public static int missedTotal() { return MISSED_TOTAL.get(); }

    private static Result placed() {
        PLACED_TOTAL.incrementAndGet();
        return Result.PLACED;
    }

    private static Result miss() {
        MISSED_TOTAL.incrementAndGet();
        return Result.MISSED;
    }
}
