package com.soldelio.elves.command;

import com.soldelio.elves.town.NaturalTownState;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code /elventown} command group: locate the nearest elven town, report where the natural
 * town is (or the last startup/frontier trigger outcomes if it has not been seeded), and, for
 * game masters only, teleport to either.
 *
 * <p>All lookups are made in the overworld; the nearest town is always recomputed from
 * {@code TownRegistry.nearestTown} at the query point.
 */
public final class ElvenTownCommands {

    /**
     * Holds only static command handlers, so it is never instantiated.
     */
    private ElvenTownCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("elventown")
                // /elventown locate -- read-only: nearest elven town to the caller + distance/direction.
                .then(Commands.literal("locate")
                        .executes(ctx -> locate(ctx.getSource())))
                // /elventown natural -- read-only: stored natural-town position, or the last trigger outcomes.
                .then(Commands.literal("natural")
                        .executes(ctx -> natural(ctx.getSource())))
                // /elventown tp [natural|nearest] -- teleport to a town (default nearest).
                .then(Commands.literal("tp")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> teleport(ctx.getSource(), "nearest"))
                        .then(Commands.literal("nearest").executes(ctx -> teleport(ctx.getSource(), "nearest")))
                        .then(Commands.literal("natural").executes(ctx -> teleport(ctx.getSource(), "natural"))))
        );
    }

    /** Overworld {@link TownRegistry}'s nearest town to the caller; reports its pos and distance. */
    private static int locate(CommandSourceStack source) {
        // Always the overworld, whatever dimension the caller is in, but the caller's own
        // coordinates are used as the query point.
        ServerLevel overworld = source.getServer().overworld();
        Vec3 from = source.getPosition();
        TownRecord town = TownRegistry.get(overworld).nearestTown(BlockPos.containing(from));
        if (town == null) {
            source.sendFailure(Component.literal("No elven towns exist yet."));
            return 0;
        }
        BlockPos c = town.center();
        // The distance is 3D because distSqr includes Y, and it is measured from the block-snapped
        // position. The direction below uses only X/Z from the unsnapped position.
        double dist = Math.sqrt(c.distSqr(BlockPos.containing(from)));
        String dir = compass(c.getX() - from.x, c.getZ() - from.z);
        source.sendSuccess(() -> Component.literal(
                String.format("Nearest elven town: %s  (%.0f blocks %s).",
                        c.toShortString(), dist, dir)).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** Natural-town stored pos, or -- if not yet seeded -- the last startup/frontier outcome string. */
    private static int natural(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        NaturalTownState state = NaturalTownState.get(overworld);
        Vec3 from = source.getPosition();

        // An empty Optional means the town was never seeded. Only then are the trigger outcomes
        // shown.
        Optional<BlockPos> seeded = state.seededPos();
        if (seeded.isPresent()) {
            BlockPos c = seeded.get();
            double dist = Math.sqrt(c.distSqr(BlockPos.containing(from)));
            String dir = compass(c.getX() - from.x, c.getZ() - from.z);
            source.sendSuccess(() -> Component.literal(
                    String.format("The natural elven town is at %s  (%.0f blocks %s).",
                            c.toShortString(), dist, dir)).withStyle(ChatFormatting.GREEN), false);
            return 1;
        }

        // Still returns 1: an unseeded town is reported as information, not as a command failure.
        source.sendSuccess(() -> Component.literal("The natural elven town has not been seeded yet. Last trigger outcomes:")
                .withStyle(ChatFormatting.YELLOW), false);
        source.sendSuccess(() -> Component.literal("  startup:  " + outcomeOr(state.startupOutcome())), false);
        source.sendSuccess(() -> Component.literal("  frontier: " + outcomeOr(state.frontierOutcome())), false);
        return 1;
    }

    /**
     * Teleport the (player) caller to a town. Defaults to the nearest town; {@code natural} jumps
     * straight to the natural town if it has been seeded. Lands the player just above the
     * settlement center.
     */
    private static int teleport(CommandSourceStack source, String which) {
        // getPlayer() is null for non-player sources such as the console or command blocks, which
        // have nothing to move.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("/elventown tp is player-only (it moves you)."));
            return 0;
        }
        ServerLevel overworld = source.getServer().overworld();

        BlockPos target;
        if (which.equals("natural")) {
            Optional<BlockPos> seeded = NaturalTownState.get(overworld).seededPos();
            if (seeded.isEmpty()) {
                source.sendFailure(Component.literal(
                        "The natural elven town has not been seeded yet -- nowhere to teleport. Use /elventown natural to see why."));
                return 0;
            }
            target = seeded.get();
        } else {
            // The query point is the player's block position, not source.getPosition(), so an
            // "execute positioned" prefix has no effect here.
            TownRecord town = TownRegistry.get(overworld).nearestTown(player.blockPosition());
            if (town == null) {
                source.sendFailure(Component.literal("No elven towns exist yet -- nowhere to teleport."));
                return 0;
            }
            target = town.center();
        }

        // Land right above the settlement center, facing where the player already looks.
        double x = target.getX() + 0.5;
        double y = target.getY() + 1.0;
        double z = target.getZ() + 0.5;
        // An empty relative-flag set makes x/y/z absolute. Passing the current yaw/pitch keeps the
        // player's view direction.
        player.teleportTo(overworld, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);

        // target is assigned in two branches, so it is not effectively final. This copy is what
        // lets the lambda capture it.
        BlockPos landed = target;
        source.sendSuccess(() -> Component.literal(
                "Teleported to " + landed.toShortString() + ".").withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Null and empty both mean the trigger has not reported yet.
     */
    private static String outcomeOr(String outcome) {
        return (outcome == null || outcome.isEmpty()) ? "(not run yet)" : outcome;
    }

    /** Coarse 8-way compass direction name for a delta (dx = east, dz = south) from the caller. */
    private static String compass(double dx, double dz) {
        // Exact zero only happens when the caller stands on the block's corner coordinate.
        if (dx == 0 && dz == 0) return "here";
        // atan2 over (east, north) gives a bearing where 0 = North, increasing clockwise.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        if (deg < 0) deg += 360;
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The % 8 wraps bearings near 360 back to N: 350° gives round(7.78)=8, and 8 % 8 = 0.
        return points[(int) Math.round(deg / 45.0) % 8];
    }
}
