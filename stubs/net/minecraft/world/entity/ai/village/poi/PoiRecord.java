// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiRecord: only what the mod uses.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** One point of interest in the level, with its free claims. */
public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos;
        this.poiType = poiType;
        this.freeTickets = poiType.value().maxTickets();
    }

    public BlockPos getPos() { return pos; }

    public Holder<PoiType> getPoiType() { return poiType; }

    public boolean hasSpace() { return freeTickets > 0; }

    public boolean isOccupied() { return freeTickets < poiType.value().maxTickets(); }

    boolean acquireTicket() {
        if (!hasSpace()) return false;
        freeTickets--;
        return true;
    }

    boolean releaseTicket() {
        if (!isOccupied()) return false;
        freeTickets++;
        return true;
    }
}
