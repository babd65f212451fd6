// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: only what the mod
// uses. The level reports every block change through blockChanged (a stand-in hook), so the manager
// always knows the level's points without scanning. Claims are not saved.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

/** The points of interest of one level: workstations and beds, and who has claimed them. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    /**
     * Stand-in hook (not a Minecraft name): the level calls it after the block at {@code pos}
     * became {@code state}. A point that keeps its kind keeps its claims.
     */
    public void blockChanged(BlockPos pos, BlockState state) {
        Optional<Holder<PoiType>> type = PoiTypes.forState(state);
        PoiRecord old = records.get(pos);
        if (type.isPresent() && old != null && old.getPoiType().equals(type.get())) return;
        if (old != null) remove(pos);
        type.ifPresent(holder -> add(pos, holder));
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new PoiRecord(pos.immutable(), type));
    }

    public void remove(BlockPos pos) { records.remove(pos); }

    /** The points of a matching kind within {@code radius} blocks whose claims pass {@code occupancy}. */
    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> typePredicate, BlockPos center, int radius,
            Occupancy occupancy) {
        double radiusSqr = (double) radius * radius;
        return records.values().stream()
                .filter(record -> typePredicate.test(record.getPoiType()))
                .filter(record -> record.getPos().distSqr(center) <= radiusSqr)
                .filter(occupancy.getTest());
    }

    /** Claims the nearest free point in range that passes both tests; its position, if any. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typePredicate,
            BiPredicate<Holder<PoiType>, BlockPos> posPredicate, BlockPos center, int radius) {
        return getInRange(typePredicate, center, radius, Occupancy.HAS_SPACE)
                .filter(record -> posPredicate.test(record.getPoiType(), record.getPos()))
                .min(Comparator.comparingDouble(record -> record.getPos().distSqr(center)))
                .filter(PoiRecord::acquireTicket)
                .map(PoiRecord::getPos);
    }

    /** Gives back a claim on the point at {@code pos}; false when there was none. */
    public boolean release(BlockPos pos) {
        PoiRecord record = records.get(pos);
        return record != null && record.releaseTicket();
    }

    /** Which points a search returns, by their claims. */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) { this.test = test; }

        public Predicate<? super PoiRecord> getTest() { return test; }
    }
}
