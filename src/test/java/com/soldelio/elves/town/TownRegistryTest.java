/*
 * Tests TownRegistry, the ledger of towns, shops, elves and building footprints. It covers the
 * distance lookups, the joinTownOnly path that attaches shops to an existing town, and the codec.
 * A ledger at the current fix version should load clean and re-encode to the same tag, while an
 * unversioned one is fixed and marked dirty so that it is saved again.
 */
package com.soldelio.elves.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ElfRole;
import com.soldelio.elves.entity.ElfState;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;

class TownRegistryTest {

    /**
     * Places a town centred at (x, 64, 0) and registers it; y and z are fixed, so only x distances
     * matter.
     */
    private static TownRecord town(TownRegistry registry, int x) {
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(x, 64, 0));
        registry.putTown(town);
        return town;
    }

    /**
     * townNear answers only within the town radius, which these asserts place at 128 blocks or
     * more and under 200, while nearestTown takes any distance and returns null only on an empty
     * registry.
     */
    @Test
    void nearestTownAtAnyDistanceButTownNearOnlyWithinRadius() {
        TownRegistry registry = new TownRegistry();
        assertNull(registry.nearestTown(BlockPos.ZERO));
        TownRecord a = town(registry, 0);
        TownRecord b = town(registry, 1000);
        assertSame(a, registry.townNear(new BlockPos(128, 64, 0)));
        assertNull(registry.townNear(new BlockPos(200, 64, 0)));
        assertSame(a, registry.nearestTown(new BlockPos(200, 64, 0)));
        // From x 900, town b at 1000 is 100 away and a is 900 away, so b is the one in range.
        assertSame(b, registry.townNear(new BlockPos(900, 64, 0)));
    }

    @Test
    void joinTownOnlyJoinsAndNamesAnchorsButNeverFounds() {
        TownRegistry registry = new TownRegistry();
        TownRecord town = town(registry, 0);
        // Clears the dirty flag left by putTown, so the next check sees only what the lookup does.
        registry.setDirty(false);
        assertSame(town, registry.joinTownOnly(new BlockPos(100, 64, 0), null, null));
        assertFalse(registry.isDirty(), "a plain lookup changes nothing");

        UUID smithy = UUID.randomUUID();
        UUID cleric = UUID.randomUUID();
        BlockPos smithyAt = new BlockPos(100, 64, 0);
        BlockPos clericAt = new BlockPos(0, 64, 90);
        assertSame(town, registry.joinTownOnly(smithyAt, smithy, "smith_shop"));
        assertSame(town, registry.joinTownOnly(clericAt, cleric, "cleric_shop"));
        assertEquals(List.of(smithy, cleric), town.memberShopIds());
        // Anchor names are the kind plus the shop's 1-based place in the town's member list,
        // counted over all kinds: the cleric shop is the second member, so it becomes
        // cleric_shop_2 even though it is the first cleric.
        assertEquals(smithyAt, town.anchor("smith_shop_1"));
        assertEquals(clericAt, town.anchor("cleric_shop_2"));
        assertTrue(registry.isDirty());

        // A point 400 away has no town in range, so the call returns null and founds nothing, and
        // the town count stays at one.
        assertNull(registry.joinTownOnly(new BlockPos(400, 64, 0), UUID.randomUUID(), "smith_shop"));
        assertEquals(1, registry.allTowns().size());
    }

    @Test
    void ledgerRoundTripsThroughItsCodec() {
        TownRegistry registry = new TownRegistry();
        TownRecord town = town(registry, 0);
        UUID shopId = UUID.randomUUID();
        BlockPos origin = new BlockPos(20, 64, 20);
        registry.putShop(new ShopRecord(shopId, origin, origin.above()));
        registry.joinTownOnly(origin, shopId, "cleric_shop");
        // Every positional field is given a value here, so the round trip exercises them alongside
        // the setters below.
        ElfRecord elf = new ElfRecord(UUID.randomUUID(), shopId, origin, origin.offset(1, 0, 0), origin.offset(0, 0, -1),
                ElfRole.SMITH, ElfProfession.CLERIC, ElfState.WORK, 3, 42, new MerchantOffers(), origin.offset(-1, 0, 0));
        elf.setTownId(town.townId());
        elf.setScheduleTemplateId("high_elf_cleric");
        elf.setDistressedUntil(500L);
        registry.put(elf);
        registry.addFootprint("cleric_shop", origin, origin.offset(10, 10, 10));
        registry.markLegacyPurgeDone();

        Codec<TownRegistry> codec = TownRegistry.TYPE.codec();
        Tag saved = codec.encodeStart(NbtOps.INSTANCE, registry).getOrThrow();
        // The encoded ledger carries the current fix version under LEDGER_KEY, which lets a later
        // load skip the fix.
        assertEquals(ItemDataFix.current(), ((CompoundTag) saved).getIntOr(ItemDataFix.LEDGER_KEY, -1));
        TownRegistry back = codec.parse(NbtOps.INSTANCE, saved).getOrThrow();
        assertFalse(back.isDirty(), "a ledger at the current version is not re-fixed");
        // Re-encoding the loaded ledger must give back the same tag, so no field is lost on the
        // way.
        assertEquals(saved, codec.encodeStart(NbtOps.INSTANCE, back).getOrThrow());

        ElfRecord elfBack = back.byId(elf.elfId());
        assertEquals(ElfProfession.CLERIC, elfBack.profession());
        assertEquals(town.townId(), elfBack.townId());
        // distressedUntil is exclusive: with it set to 500, the elf is distressed at 499 and no
        // longer at 500.
        assertTrue(elfBack.isDistressed(499L) && !elfBack.isDistressed(500L));
        // No bound entity survives the round trip.
        assertNull(elfBack.boundEntity());
        assertEquals(origin, back.townById(town.townId()).anchor("cleric_shop_1"));
        assertEquals(registry.footprints(), back.footprints());
        assertTrue(back.legacyPurgeDone());
        assertNull(back.townById(null));
    }

    /**
     * A ledger without LEDGER_KEY is treated as old: it is fixed on load and marked dirty so that
     * the next save writes it at the current version. The elf tag holds only id, profession and
     * merchant level, so the remaining fields have to be optional.
     */
    @Test
    void olderLedgerIsFixedOnLoadAndMarkedDirty() {
        UUID elfId = UUID.randomUUID();
        CompoundTag elf = new CompoundTag();
        elf.putIntArray("id", UUIDUtil.uuidToIntArray(elfId));
        elf.putString("profession", "CARTOGRAPHER");
        elf.putInt("merchant_level", 3);
        ListTag elves = new ListTag();
        elves.add(elf);
        CompoundTag ledger = new CompoundTag();
        ledger.put("elves", elves);
        Codec<TownRegistry> codec = TownRegistry.TYPE.codec();

        TownRegistry unversioned = codec.parse(NbtOps.INSTANCE, ledger).getOrThrow();
        assertTrue(unversioned.isDirty(), "saved again at the current version");
        assertEquals(3, unversioned.byId(elfId).merchantLevel());
        // Absent offers load as null and not as empty offers.
        assertNull(unversioned.byId(elfId).offers());

        ledger.putInt(ItemDataFix.LEDGER_KEY, ItemDataFix.current());
        assertFalse(codec.parse(NbtOps.INSTANCE, ledger).getOrThrow().isDirty());

        // An unknown profession fails the whole parse instead of dropping the elf.
        elf.putString("profession", "NO_SUCH_PROFESSION");
        assertTrue(codec.parse(NbtOps.INSTANCE, ledger).isError());
    }
}
