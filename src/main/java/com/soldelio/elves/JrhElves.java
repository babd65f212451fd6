/*
 * Registers the mod's content and game hooks on the common side. The constructor attaches three
 * listeners to the mod bus, and when the item registry's RegisterEvent arrives it calls
 * onInitialize, which registers blocks, sounds, entities, items and menus and adds the game-bus
 * listeners. Those listeners pass entity join and leave events to LoadedElves and to
 * onEntityLoad/onEntityUnload, advance ElfScheduler after each server tick, veto spawn placements
 * that SettlementExclusion refuses, and add both command trees.
 */
package com.soldelio.elves;

import com.soldelio.elves.command.ElvenTownCommands;
import com.soldelio.elves.command.JrhElvesCommands;
import com.soldelio.elves.debug.DiagLog;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.entity.HighElfGuard;
import com.soldelio.elves.entity.LoadedElves;
import com.soldelio.elves.mixin.MobTargetSelectorAccessor;
import com.soldelio.elves.registry.ModBlocks;
import com.soldelio.elves.registry.ModEntities;
import com.soldelio.elves.registry.ModItems;
import com.soldelio.elves.registry.ModMenus;
import com.soldelio.elves.registry.ModSounds;
import com.soldelio.elves.schedule.ElfScheduler;
import com.soldelio.elves.spawn.SettlementExclusion;
import com.soldelio.elves.town.ColonyExpedition;
import com.soldelio.elves.town.LegacyGhostPurge;
import com.soldelio.elves.town.SeedNaturalTown;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("jrhelves")
public class JrhElves {
    public static final String MOD_ID = "jrhelves";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * NeoForge supplies the mod event bus here; the game-bus listeners are added later, inside
     * onInitialize.
     */
    public JrhElves(IEventBus modBus) {
        // RegisterEvent fires for each registry, and the key check limits onInitialize to the item
        // registry's event, so every later registration starts from inside this callback.
        modBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.ITEM)) {
                onInitialize();
            }
        });
        modBus.addListener(BlockEntityTypeAddBlocksEvent.class, ModBlocks::onBlockEntityValidBlocks);
        // Each living entity type needs an attribute map before it can spawn; the blacksmith and
        // the guard are built by different attribute builders.
        modBus.addListener(EntityAttributeCreationEvent.class, event -> {
            event.put(ModEntities.HIGH_ELF_BLACKSMITH, HighElfBlacksmith.createAttributes().build());
            event.put(ModEntities.HIGH_ELF_GUARD, HighElfGuard.createGuardAttributes().build());
        });
    }

    public void onInitialize() {
        LoadedElves.register();
        // Entities joining or leaving a server level: the loaded-elf count, the hunt goals and the
        // unbinding.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            // Only server levels pass, so client-side joins and leaves never touch the loaded-elf
            // count or add goals.
            if (event.getLevel() instanceof ServerLevel level) {
                LoadedElves.onLoad(event.getEntity(), level);
                onEntityLoad(event.getEntity(), level);
            }
        });
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) {
                LoadedElves.onUnload(event.getEntity(), level);
                onEntityUnload(event.getEntity(), level);
            }
        });
        ModBlocks.register();
        ModSounds.register();
        ModEntities.register();
        ModItems.register();
        ModMenus.register();
        // Post fires after each server tick, so ElfScheduler advances once per tick.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> ElfScheduler.tick(event.getServer()));
        SeedNaturalTown.register();
        ColonyExpedition.register();
        // Natural monster spawns are refused inside settlements.
        NeoForge.EVENT_BUS.addListener(MobSpawnEvent.SpawnPlacementCheck.class, event -> {
            // Setting FAIL rejects the position even where vanilla placement rules would allow it;
            // when refuse is false the result is left unchanged.
            if (SettlementExclusion.refuse(event.getEntityType(), event.getLevel(), event.getSpawnType(), event.getPos())) {
                event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
            }
        });
        LegacyGhostPurge.register();
        DiagLog.register();
        // Both command trees go into the same dispatcher each time the commands event fires.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> {
            CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
            JrhElvesCommands.register(dispatcher);
            ElvenTownCommands.register(dispatcher);
        });

        LOGGER.info("JRH Elves initialized.");
    }

    /**
     * Called from the leave listener; only HighElfBlacksmith entities are affected, and they are
     * detached whenever they leave a server level.
     */
    public static void onEntityUnload(Entity entity, ServerLevel world) {
        if (entity instanceof HighElfBlacksmith elf) {
            elf.detach();
        }
    }

    /**
     * The if/else chain gives each mob at most one goal. ZombifiedPiglin subclasses Zombie and is
     * excluded explicitly. Zombies and illagers get HuntElvesGoal at target priority 3, and
     * ravagers at priority 4. Zombies pass false and the others pass true. Creepers instead get
     * FleeElvesGoal on the regular goal selector, not the target selector.
     */
    public static void onEntityLoad(Entity entity, ServerLevel world) {
        if (entity instanceof Zombie zombie
                && !(entity instanceof ZombifiedPiglin)) {
            ((MobTargetSelectorAccessor) zombie)
                    .jrhelves$getTargetSelector().addGoal(3,
                            new LoadedElves.HuntElvesGoal(zombie, false));
        } else if (entity instanceof Ravager ravager) {
            ((MobTargetSelectorAccessor) ravager)
                    .jrhelves$getTargetSelector().addGoal(4,
                            new LoadedElves.HuntElvesGoal(ravager, true));
        } else if (entity instanceof AbstractIllager illager) {
            ((MobTargetSelectorAccessor) illager)
                    .jrhelves$getTargetSelector().addGoal(3,
                            new LoadedElves.HuntElvesGoal(illager, true));
        } else if (entity instanceof Creeper creeper) {
            ((MobTargetSelectorAccessor) creeper)
                    .jrhelves$getGoalSelector().addGoal(3,
                            new LoadedElves.FleeElvesGoal(creeper, 16.0F, 1.0D, 1.3D));
        }
    }
}
