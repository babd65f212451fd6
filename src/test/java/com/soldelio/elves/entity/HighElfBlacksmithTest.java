/*
 * Tests how elf entities stay tied to their rows in the town registry and how profession drives
 * trading and guarding. Two entity types are built and registered once for the class, while each
 * test gets a new server level and its own TownRegistry. hire() stores a row before it binds the
 * entity and adds it to the level, whereas spawn() adds an entity with no row, so that the first
 * tick has to create one. The remaining tests cover the fallback for an unknown egg profession,
 * merchant levels gained from trades, a guard dropping its trades, and a guard choosing a zombie
 * over a creeper.
 */
package com.soldelio.elves.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HighElfBlacksmithTest {

    /**
     * These are set once in types() and shared across all tests of the class.
     */
    private static EntityType<HighElfBlacksmith> smith;
    private static EntityType<HighElfGuard> guard;

    private ServerLevel level;
    private TownRegistry registry;

    @BeforeAll
    static void types() {
        smith = type("smith", HighElfBlacksmith::new, HighElfBlacksmith.createAttributes());
        guard = type("guard", HighElfGuard::new, HighElfGuard.createGuardAttributes());
    }

    /**
     * Builds a type with a 0.6 by 2.0 hitbox, puts its default attributes in the table and
     * registers it in the built-in entity registry under the test namespace, so that saved
     * entities can be loaded back by type.
     */
    private static <T extends HighElfBlacksmith> EntityType<T> type(String name, EntityType.EntityFactory<T> factory,
                                                                   AttributeSupplier.Builder attributes) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves_test", name));
        EntityType<T> type = EntityType.Builder.of(factory, MobCategory.CREATURE).sized(0.6F, 2.0F).build(key);
        DefaultAttributes.put(type, attributes.build());
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }

    @BeforeEach
    void world(@TempDir Path dir) {
        // A new server and level for each test keep registry rows and entities from leaking
        // between tests.
        level = new MinecraftServer(dir).overworld();
        registry = TownRegistry.get(level);
    }

    /**
     * Places the entity at the centre of block (x, 64, z) before adding it, without making any
     * registry row.
     */
    private <T extends Entity> T spawn(EntityType<T> type, int x, int z) {
        T entity = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        entity.snapTo(x + 0.5, 64, z + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    private HighElfBlacksmith hire(ElfProfession profession, BlockPos home) {
        ElfRecord row = new ElfRecord(UUID.randomUUID(), null, home, null, null,
                ElfRole.TRADER, profession, ElfState.IDLE, 1, 0, null, home);
        registry.put(row);
        HighElfBlacksmith elf = smith.create(level, EntitySpawnReason.MOB_SUMMONED);
        elf.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.0F, 0.0F);
        // Binding before addFreshEntity means the elf joins the level already tied to its row.
        elf.bindToRecord(row, registry);
        level.addFreshEntity(elf);
        return elf;
    }

    @Test
    void anUnloadedElfKeepsItsRowAndRebindsToItOnLoad() {
        HighElfBlacksmith elf = hire(ElfProfession.BUTCHER, new BlockPos(0, 64, 0));
        ElfRecord row = elf.diagRecord();
        assertSame(elf, row.boundEntity());

        // Unload, then load the saved entity: its first step binds it to the same row again.
        CompoundTag saved = elf.saveAsTag();
        // Detaching and discarding, then ticking, leave the row without a bound entity, as a chunk
        // unload would.
        elf.detach();
        elf.discard();
        level.tick();
        assertNull(row.boundEntity());
        // The entity is rebuilt from its saved tag, and its first tick binds it to the same row
        // without making a second one.
        HighElfBlacksmith back = (HighElfBlacksmith) EntityType.loadFromTag(saved, level);
        level.addFreshEntity(back);
        level.tick();
        assertSame(back, row.boundEntity());
        assertEquals(1, registry.all().size());
    }

    @Test
    void loadedElfWithoutRowGetsOneAndJoinsTheNearTown() {
        TownRecord town = new TownRecord(UUID.randomUUID(), new BlockPos(100, 64, 0));
        registry.putTown(town);
        // The near elf stands 80 blocks from the town at x 100 and the far one 300 blocks away;
        // one tick gives both a row, but only the near one joins the town.
        HighElfBlacksmith near = spawn(smith, 20, 0);
        HighElfBlacksmith far = spawn(smith, -200, 0);
        level.tick();
        ElfRecord row = near.diagRecord();
        assertSame(row, registry.byId(near.diagElfId()));
        // The new row's home anchor is the block where the elf was spawned.
        assertEquals(new BlockPos(20, 64, 0), row.homeAnchor());
        assertEquals(town.townId(), row.townId());
        assertNull(far.diagRecord().townId());
        assertEquals(2, registry.all().size());
    }

    @Test
    void anUnknownEggProfessionFallsBackToTheWeaponsmith() {
        CompoundTag bad = new CompoundTag();
        bad.putString("EggProfession", "JESTER");
        HighElfBlacksmith plain = smith.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        // The bad tag is loaded through the egg-data path, as a spawn egg would apply it.
        TypedEntityData.of(smith, bad).loadInto(plain);
        assertEquals(ElfProfession.WEAPONSMITH, plain.getProfession());
    }

    @Test
    void tradesLevelUpAtTheVanillaThresholds() {
        HighElfBlacksmith elf = hire(ElfProfession.BUTCHER, new BlockPos(0, 64, 0));
        ElfRecord row = elf.diagRecord();
        MerchantOffer offer = elf.getOffers().get(0);
        int trades = 0;
        // Trades repeat until the row leaves level 1, counting how many were needed.
        while (row.merchantLevel() == 1) {
            elf.notifyTrade(offer);
            trades++;
        }
        // Level 2 starts at 10 xp, and brings two more trades.
        assertEquals((10 + offer.getXp() - 1) / offer.getXp(), trades);
        assertEquals(2, row.merchantLevel());
        assertEquals(4, elf.getOffers().size());
        // The entity reports the xp held on its row.
        assertEquals(row.merchantXp(), elf.getVillagerXp());

        // A master (level 5) levels no further.
        row.setMerchantLevel(5);
        row.setMerchantXp(1000);
        elf.notifyTrade(offer);
        assertEquals(5, row.merchantLevel());
    }

    @Test
    void guardNeverTrades() {
        // The row starts as a butcher trader holding an offer, so the test can show that binding a
        // guard rewrites both.
        ElfRecord row = new ElfRecord(UUID.randomUUID(), null, BlockPos.ZERO, null, null,
                ElfRole.TRADER, ElfProfession.BUTCHER, ElfState.IDLE, 3, 80, null, BlockPos.ZERO);
        MerchantOffers stale = new MerchantOffers();
        // The offer costs one emerald for bread, with 12 uses, 2 xp and a 0.05 price multiplier.
        stale.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.BREAD), 12, 2, 0.05F));
        row.setOffers(stale);
        registry.put(row);
        HighElfGuard sentry = guard.create(level, EntitySpawnReason.MOB_SUMMONED);
        sentry.bindToRecord(row, registry);
        level.addFreshEntity(sentry);
        assertEquals(ElfProfession.GUARD, row.profession());
        assertTrue(row.offers().isEmpty());
        assertTrue(sentry.getOffers().isEmpty());
    }

    @Test
    void guardTakesTheZombieNotTheNearerCreeper() {
        // The creeper stands 3 blocks from the guard and the zombie 10.
        HighElfGuard sentry = spawn(guard, 0, 0);
        Creeper creeper = spawn(EntityTypes.CREEPER, 3, 0);
        Zombie zombie = spawn(EntityTypes.ZOMBIE, 10, 0);
        // Setting the creeper as target by hand is refused, so the target stays null.
        sentry.setTarget(creeper);
        assertNull(sentry.getTarget());
        // At most 200 ticks are run, so a guard that never picks a target fails the assertion
        // rather than spinning forever.
        for (int i = 0; i < 200 && sentry.getTarget() == null; i++) level.tick();
        assertSame(zombie, sentry.getTarget());
    }
}
