package com.soldelio.elves.town;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The town ledger of one level: its towns, shops, elf records and building footprints. Every
 * deed, command and elf reads it; it saves with the level's data.
 */
public class TownRegistry extends SavedData {

    /** A placed building's box (inclusive corners), kept for clearance checks and the blaster. */
    public record BuildingFootprint(String label, BlockPos min, BlockPos max) {
        static final Codec<BuildingFootprint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("label").forGetter(BuildingFootprint::label),
                BlockPos.CODEC.fieldOf("min").forGetter(BuildingFootprint::min),
                BlockPos.CODEC.fieldOf("max").forGetter(BuildingFootprint::max)
        ).apply(i, BuildingFootprint::new));
    }

    /**
     * The ledger as stored. Only "elves" is required; "data_version" is always written as the
     * running version and is read by {@link #CODEC} before this codec runs.
     */
    private static final Codec<TownRegistry> LEDGER_CODEC = RecordCodecBuilder.create(i -> i.group(
            TownRecord.CODEC.listOf().optionalFieldOf("towns", List.of()).forGetter(r -> List.copyOf(r.towns.values())),
            ShopRecord.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(r -> List.copyOf(r.shops.values())),
            ElfRecord.CODEC.listOf().fieldOf("elves").forGetter(r -> List.copyOf(r.elves.values())),
            BuildingFootprint.CODEC.listOf().optionalFieldOf("footprints", List.of()).forGetter(r -> List.copyOf(r.footprints)),
            Codec.BOOL.optionalFieldOf("legacy_purge_done", false).forGetter(r -> r.legacyPurgeDone),
            Codec.INT.optionalFieldOf(ItemDataFix.LEDGER_KEY, ItemDataFix.UNVERSIONED).forGetter(r -> ItemDataFix.current())
    ).apply(i, (towns, shops, elves, footprints, purged, version) ->
            new TownRegistry(towns, shops, elves, footprints, purged)));

    /**
     * Fixes a ledger written at an older data version (no stamp counts as
     * {@link ItemDataFix#UNVERSIONED}) before decoding it, and marks the result dirty so it is
     * saved again at the current version.
     */
    private static final Codec<TownRegistry> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<TownRegistry, T>> decode(DynamicOps<T> ops, T input) {
            Dynamic<T> ledger = new Dynamic<>(ops, input);
            int writtenAt = ledger.get(ItemDataFix.LEDGER_KEY).asInt(ItemDataFix.UNVERSIONED);
            boolean fix = ItemDataFix.needsFix(writtenAt);
            Dynamic<T> fixed = fix ? ItemDataFix.fixLedger(ledger, writtenAt) : ledger;
            return LEDGER_CODEC.decode(ops, fixed.getValue()).map(p -> {
                if (fix) p.getFirst().setDirty();
                return p;
            });
        }

        @Override
        public <T> DataResult<T> encode(TownRegistry registry, DynamicOps<T> ops, T prefix) {
            return LEDGER_CODEC.encode(registry, ops, prefix);
        }
    };

    /** Stored under "jrhelves:town"; an absent ledger starts empty. */
    public static final SavedDataType<TownRegistry> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("jrhelves", "town"),
            TownRegistry::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<UUID, TownRecord> towns = new LinkedHashMap<>();
    private final Map<UUID, ShopRecord> shops = new LinkedHashMap<>();
    private final Map<UUID, ElfRecord> elves = new LinkedHashMap<>();
    private final List<BuildingFootprint> footprints = new ArrayList<>();
    private boolean legacyPurgeDone;

    /** An empty ledger. */
    public TownRegistry() {}

    private TownRegistry(List<TownRecord> towns, List<ShopRecord> shops, List<ElfRecord> elves,
                         List<BuildingFootprint> footprints, boolean legacyPurgeDone) {
        towns.forEach(t -> this.towns.put(t.townId(), t));
        shops.forEach(s -> this.shops.put(s.shopId(), s));
        elves.forEach(e -> this.elves.put(e.elfId(), e));
        this.footprints.addAll(footprints);
        this.legacyPurgeDone = legacyPurgeDone;
    }

    /** This level's ledger; each level has its own. */
    public static TownRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    // --- Towns ---------------------------------------------------------------

    /** A live, read-only view of every town. */
    public Collection<TownRecord> allTowns() {
        return Collections.unmodifiableCollection(towns.values());
    }

    /** The town with this id; null for a null or unknown id. */
    public TownRecord townById(UUID townId) {
        return townId == null ? null : towns.get(townId);
    }

    public void putTown(TownRecord town) {
        towns.put(town.townId(), town);
        setDirty();
    }

    public void removeTown(UUID townId) {
        if (towns.remove(townId) != null) setDirty();
    }

    /** The town whose centre is nearest to {@code pos}, at any distance; null when there are none. */
    public TownRecord nearestTown(BlockPos pos) {
        TownRecord best = null;
        double bestSqr = Double.MAX_VALUE;
        for (TownRecord town : towns.values()) {
            double d = town.center().distSqr(pos);
            if (d < bestSqr) {
                bestSqr = d;
                best = town;
            }
        }
        return best;
    }

    /** The nearest town whose centre lies within {@link TownRecord#TOWN_RADIUS} of {@code pos}, or null. */
    public TownRecord townNear(BlockPos pos) {
        TownRecord town = nearestTown(pos);
        return town != null && town.center().distSqr(pos) <= TownRecord.TOWN_RADIUS * TownRecord.TOWN_RADIUS
                ? town : null;
    }

    /**
     * Join the town near {@code origin}, never founding one: the shop (if given) becomes a member,
     * and the anchor {@code <anchorBase>_<member count>} (if given) is put at {@code origin}.
     * With both null this is only a lookup. Returns null when no town is near.
     */
    public TownRecord joinTownOnly(BlockPos origin, UUID shopId, String anchorBase) {
        TownRecord town = townNear(origin);
        if (town == null) return null;
        if (shopId != null) town.addShop(shopId);
        // The n-th member shop gets "<base>_n", e.g. the first smithy joins as "smith_shop_1".
        if (anchorBase != null) town.putAnchor(anchorBase + "_" + town.memberShopIds().size(), origin);
        if (shopId != null || anchorBase != null) setDirty();
        return town;
    }

    // --- Shops ---------------------------------------------------------------

    public void putShop(ShopRecord shop) {
        shops.put(shop.shopId(), shop);
        setDirty();
    }

    /** The shop with this id, or null. */
    public ShopRecord shopById(UUID shopId) {
        return shops.get(shopId);
    }

    /** A live, read-only view of every shop. */
    public Collection<ShopRecord> allShops() {
        return Collections.unmodifiableCollection(shops.values());
    }

    public void removeShop(UUID shopId) {
        if (shops.remove(shopId) != null) setDirty();
    }

    // --- Elves ---------------------------------------------------------------

    /**
     * A live, read-only view of every elf record. Changing the ledger while iterating it throws
     * ConcurrentModificationException, so callers that remove collect ids first.
     */
    public Collection<ElfRecord> all() {
        return Collections.unmodifiableCollection(elves.values());
    }

    /** The record with this id, or null. */
    public ElfRecord byId(UUID elfId) {
        return elves.get(elfId);
    }

    /** Add or replace a record (keyed by its elf id). */
    public void put(ElfRecord record) {
        elves.put(record.elfId(), record);
        setDirty();
    }

    public void remove(UUID elfId) {
        if (elves.remove(elfId) != null) setDirty();
    }

    // --- Footprints ----------------------------------------------------------

    /** A live, read-only view of every building footprint, in placement order. */
    public List<BuildingFootprint> footprints() {
        return Collections.unmodifiableList(footprints);
    }

    public void addFootprint(String label, BlockPos min, BlockPos max) {
        footprints.add(new BuildingFootprint(label, min, max));
        setDirty();
    }

    public void removeFootprint(BuildingFootprint footprint) {
        if (footprints.remove(footprint)) setDirty();
    }

    // --- Legacy purge and backup ---------------------------------------------

    /** Whether the one-shot legacy ghost purge has run on this ledger. */
    public boolean legacyPurgeDone() {
        return legacyPurgeDone;
    }

    public void markLegacyPurgeDone() {
        if (!legacyPurgeDone) {
            legacyPurgeDone = true;
            setDirty();
        }
    }

    /** The whole ledger as NBT, exactly as it is saved; null if it cannot be encoded. */
    public CompoundTag encodeForBackup() {
        return CODEC.encodeStart(NbtOps.INSTANCE, this).result()
                .filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast).orElse(null);
    }
}
