/*
 * Spawns a ship turned to face west in a bare server level, seats a player and then a zombie, and
 * checks that the zombie's seat is rotated with the hull rather than fixed to the world axes.
 */
package com.soldelio.elves.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.registry.ModItems;

import java.nio.file.Path;

import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShipEntityTest {
    @TempDir
    Path world;

    @Test
    void herCrewTurnsWithHer() {
        Bootstrap.bootStrap();
        // Registers mod content only once per JVM, since SHIP stays set after the first
        // registration.
        if (ModItems.SHIP == null) {
            ModBlocks.register();
            ModEntities.register();
            ModItems.register();
        }
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, world);
        ShipEntity ship = ModEntities.SHIP.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        // Turned to 90 degrees she faces west (-X).
        ship.snapTo(0.5, 63.0, 0.5, 90.0F, 0.0F);
        level.addFreshEntity(ship);
        // The player takes the first seat, so the zombie gets the second.
        new ServerPlayer(level, "Captain").startRiding(ship, true);
        Entity bench = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.LOAD);
        bench.startRiding(ship, true);
        // The second seat is the forward bench, 1.5 ahead of the helm.
        assertEquals(-1.0, bench.getX(), 1e-6);
        assertEquals(0.5, bench.getZ(), 1e-6);
    }
}
