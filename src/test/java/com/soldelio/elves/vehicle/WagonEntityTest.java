/*
 * Runs a wagon entity in a bare server level, covering three things: a rider steering and driving
 * it, a player dismantling it by chopping, and cargo passing through its scrolling menu into a
 * save tag and back. Before each test, setUp bootstraps the game, registers mod content once, and
 * places the player 3 blocks south of the wagon. Time passes only through tick, which advances the
 * whole level.
 */
package com.soldelio.elves.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.town.ItemDataFix;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WagonEntityTest {
    @TempDir
    Path world;
    private ServerLevel level;
    private ServerPlayer player;
    private WagonEntity wagon;

    @BeforeEach
    void setUp() {
        Bootstrap.bootStrap();
        if (ModItems.WAGON == null) {
            ModBlocks.register();
            ModEntities.register();
            ModItems.register();
        }
        level = new ServerLevel(null, Level.OVERWORLD, world);
        player = new ServerPlayer(level, "Driver");
        player.snapTo(0.5, 64, 3.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        wagon = ModEntities.WAGON.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        wagon.snapTo(0.5, 64, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(wagon);
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) level.tick();
    }

    @Test
    void theDriverSteersByLookAndDrivesWithWAndS() {
        // Without sneaking, interacting mounts the player as the controlling passenger; the cargo
        // test sneaks to open the menu instead.
        wagon.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertSame(player, wagon.getControllingPassenger());
        player.setYRot(90.0F);   // looking toward -X
        // Only the first Input flag, forward, is held.
        player.setLastClientInput(new Input(true, false, false, false, false, false, false));
        tick(20);
        // After 20 ticks the wagon's yaw matches the driver's 90 degrees, and it has rolled past x
        // -3 toward -X without leaving y 64.
        assertEquals(90.0F, wagon.getYRot(), 1e-3);
        assertTrue(wagon.getX() < -3.0 && Math.abs(wagon.getY() - 64.0) < 1e-6);
        double forwardX = wagon.getX();
        // The second flag, backward, reverses it, so x climbs back.
        player.setLastClientInput(new Input(false, true, false, false, false, false, false));
        tick(30);
        assertTrue(wagon.getX() > forwardX);
        // With no key held it rolls to a stop.
        player.setLastClientInput(Input.EMPTY);
        tick(60);
        double stopped = wagon.getX();
        tick(5);
        // Five more ticks with x unchanged to 1e-9 show it is fully at rest, not just slowing.
        assertEquals(stopped, wagon.getX(), 1e-9);
    }

    @Test
    void onlyAPlayersSustainedAxeChoppingDismantlesIt() {
        // Cargo in slot 200 must come out as one drop of 9 when the wagon breaks.
        wagon.setItem(200, new ItemStack(Items.EMERALD, 9));
        LivingEntity zombie = (LivingEntity) EntityTypes.ZOMBIE.create(level, EntitySpawnReason.LOAD);
        // Neither a mob's blow nor a bare-handed player's blow damages it.
        assertFalse(wagon.hurtServer(level, level.damageSources().mobAttack(zombie), 5.0F));
        assertFalse(wagon.hurtServer(level, level.damageSources().playerAttack(player), 5.0F));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        // A pause of more than 20 ticks starts the run again.
        player.attack(wagon);
        tick(21);
        player.attack(wagon);
        tick(20);
        player.attack(wagon);
        tick(19);
        player.attack(wagon);
        assertFalse(wagon.isRemoved());
        tick(1);
        player.attack(wagon);
        assertTrue(wagon.isRemoved());
        // Exactly two drops lie within a block of the hull: the wagon item and the emerald stack.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, wagon.getBoundingBox().inflate(1.0));
        assertEquals(2, drops.size());
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(ModItems.WAGON)));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.EMERALD) && d.getItem().getCount() == 9));
    }

    @Test
    void cargoPutInThroughTheScrolledHoldIsSavedWithItsStampAndLoadedBack() {
        // Sneaking makes the same interaction open the cargo menu.
        player.setShiftKeyDown(true);
        wagon.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        WagonMenu menu = (WagonMenu) player.containerMenu;
        // A button id one past MAX_SCROLL_ROW is rejected, and MAX_SCROLL_ROW itself scrolls to
        // the deepest row.
        assertFalse(menu.clickMenuButton(player, WagonMenu.MAX_SCROLL_ROW + 1));
        assertTrue(menu.clickMenuButton(player, WagonMenu.MAX_SCROLL_ROW));
        // Scrolled to the deepest row, menu slot 53 maps to the last cargo slot, so the write
        // lands in the wagon.
        menu.slots.get(53).set(new ItemStack(Items.BREAD, 5));
        assertEquals(5, wagon.getItem(WagonEntity.CARGO_SIZE - 1).getCount());

        CompoundTag saved = wagon.saveAsTag();
        // The save carries ItemDataFix's current version under ENTITY_KEY.
        assertEquals(ItemDataFix.current(), saved.getIntOr(ItemDataFix.ENTITY_KEY, -1));
        WagonEntity loaded = (WagonEntity) EntityType.loadFromTag(saved, level);
        assertTrue(loaded.getItem(WagonEntity.CARGO_SIZE - 1).is(Items.BREAD));
        // A save from before the stamp existed still loads its cargo, through the fixer.
        saved.remove(ItemDataFix.ENTITY_KEY);
        loaded = (WagonEntity) EntityType.loadFromTag(saved, level);
        assertEquals(5, loaded.getItem(WagonEntity.CARGO_SIZE - 1).getCount());
    }
}
