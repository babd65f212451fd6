/*
 * Registers a permission-gated command tree. Its town and anchor subcommands find the town closest
 * to the caller in the caller's own level, then read or change that town's center and named
 * anchors. Each change is followed by a dirty mark on the registry. The diagnostic subcommands
 * need a player caller and pass each line from DiagLog on as a separate message. A vault-filling
 * branch is attached only when DevTools.DEV_TOOLS is true at the moment register runs. Every
 * handler in this class returns 1 on success and 0 after sending a failure.
 */
package com.soldelio.elves.command;

import com.soldelio.elves.debug.DevTools;
import com.soldelio.elves.debug.DiagLog;
import com.soldelio.elves.debug.VaultFiller;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Top-level GM-gated {@code /jrhelves} command tree for inspecting and adjusting the settlement
 * state at runtime.
 *
 * <p>All subcommands are {@code requires(hasPermission(LEVEL_GAMEMASTERS))}. Each town command acts
 * on the registered town nearest to the source's current position; if no town exists, it reports
 * that instead.
 *
 * <p>Anchor mutations ({@link #anchorAdd}/{@link #anchorRemove}) and center updates
 * ({@link #townCenter}) call {@link TownRegistry#setDirty} so the change is saved.
 */
public final class JrhElvesCommands {

    /**
     * Only static handlers live here, so no instances are made.
     */
    private JrhElvesCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Because the permission check sits on the root node, every child is gated by it,
        // including the dev branch added below.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("jrhelves")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("town")
                        .then(Commands.literal("info")
                                .executes(ctx -> townInfo(ctx.getSource())))
                        .then(Commands.literal("center")
                                .executes(ctx -> townCenter(ctx.getSource()))))
                .then(Commands.literal("anchor")
                        .then(Commands.literal("add")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(ctx -> anchorAdd(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(ctx -> anchorRemove(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"))))))
                .then(Commands.literal("diag")
                        .executes(ctx -> diagElf(ctx.getSource()))
                        .then(Commands.literal("town")
                                .executes(ctx -> diagTown(ctx.getSource()))));
        // The developer's vault filler joins only while DevTools.DEV_TOOLS is on.
        if (DevTools.DEV_TOOLS) {
            // The flag is read only when register runs, so whether the dev branch exists is fixed
            // for this dispatcher. The multiplier argument rejects values below 1 while parsing,
            // so fill never receives zero or a negative value from here.
            root.then(Commands.literal("dev").then(Commands.literal("fillvault")
                    .executes(ctx -> VaultFiller.fill(ctx.getSource()))
                    .then(Commands.argument("multiplier", IntegerArgumentType.integer(1))
                            .executes(ctx -> VaultFiller.fill(ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "multiplier"))))));
        }

        // Brigadier builds the nodes from the builder at this call, so any branch attached
        // afterwards would not be part of the registered tree.
        dispatcher.register(root);
    }

    /** The nearest registered town to the source's current position, or null if none are registered. */
    private static TownRecord nearestTown(CommandSourceStack source) {
        // This uses the source's own level, not always the overworld as the /elventown handlers
        // do, so a caller in another dimension queries that dimension's registry.
        // BlockPos.containing floors each coordinate, for example x = -0.3 becomes -1.
        return TownRegistry.get(source.getLevel()).nearestTown(BlockPos.containing(source.getPosition()));
    }

    private static int townInfo(CommandSourceStack source) {
        TownRecord town = nearestTown(source);
        if (town == null) {
            source.sendFailure(Component.literal(
                    "No towns exist yet (place a shop deed first)."));
            return 0;
        }

        BlockPos here = BlockPos.containing(source.getPosition());
        StringBuilder out = new StringBuilder();
        // The distance is straight-line and three-dimensional, taken from distSqr, so height
        // counts too. For example, center (0, 64, 0) and caller at (3, 68, 0) give 5.0.
        out.append("Town ").append(town.townId()).append('\n')
                .append("  center: ").append(town.center().toShortString())
                .append("  (you: ").append(String.format("%.1f", Math.sqrt(town.center().distSqr(here))))
                .append(" blocks away)\n")
                .append("  shops:  ").append(town.memberShopIds().size()).append('\n')
                .append("  anchors:");
        // With no anchors the loop is skipped and the text ends at "anchors:". Each radius comes
        // from anchorRadius for that name and is printed rounded to whole blocks.
        for (Map.Entry<String, BlockPos> entry : town.namedAnchors().entrySet()) {
            double fromCenter = Math.sqrt(entry.getValue().distSqr(town.center()));
            out.append("\n    ").append(entry.getKey()).append(" @ ")
                    .append(entry.getValue().toShortString())
                    .append(String.format("  (%.1f from center, R=%.0f)", fromCenter, town.anchorRadius(entry.getKey())));
        }
        source.sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    private static int townCenter(CommandSourceStack source) {
        TownRecord town = nearestTown(source);
        if (town == null) {
            source.sendFailure(Component.literal(
                    "No towns exist yet (place a shop deed first)."));
            return 0;
        }
        BlockPos pos = BlockPos.containing(source.getPosition());
        // The town is chosen before its center moves. Moving it can change which town counts as
        // nearest for later commands issued from the same place.
        town.setCenter(pos);
        TownRegistry.get(source.getLevel()).setDirty();
        source.sendSuccess(() -> Component.literal(
                "Town center moved to " + pos.toShortString() + "."), false);
        return 1;
    }

    private static int anchorAdd(CommandSourceStack source, String name) {
        TownRecord town = nearestTown(source);
        if (town == null) {
            source.sendFailure(Component.literal(
                    "No towns exist yet (place a shop deed first)."));
            return 0;
        }
        BlockPos pos = BlockPos.containing(source.getPosition());
        // The anchor goes at the block containing the caller. The distance reported afterwards is
        // measured to the town's current center.
        town.putAnchor(name, pos);
        TownRegistry.get(source.getLevel()).setDirty();
        double fromCenter = Math.sqrt(pos.distSqr(town.center()));
        source.sendSuccess(() -> Component.literal(
                String.format("Anchor '%s' = %s (%.1f from center; present within R=%.0f).",
                        name, pos.toShortString(), fromCenter, town.anchorRadius(name))), false);
        return 1;
    }

    private static int anchorRemove(CommandSourceStack source, String name) {
        TownRecord town = nearestTown(source);
        if (town == null) {
            source.sendFailure(Component.literal(
                    "No towns exist yet (place a shop deed first)."));
            return 0;
        }
        // The boolean from removeAnchor decides both the dirty mark and the reply. An unknown name
        // therefore leaves stored state alone and returns 0.
        if (town.removeAnchor(name)) {
            TownRegistry.get(source.getLevel()).setDirty();
            source.sendSuccess(() -> Component.literal(
                    "Anchor '" + name + "' removed."), false);
            return 1;
        } else {
            source.sendFailure(Component.literal(
                    "No anchor named '" + name + "' in this town."));
            return 0;
        }
    }

    /** {@code /jrhelves diag} -- print a one-off readout of the elf nearest to the player. */
    private static int diagElf(CommandSourceStack source) {
        // getPlayer gives null for non-player sources such as the server console. Those are
        // refused before DiagLog is asked for anything.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal(
                    "/jrhelves diag is player-only (needs a position)."));
            return 0;
        }
        for (Component line :
                DiagLog.readoutNearestElf(source.getLevel(), player)) {
            // Each readout line is sent as its own message. The lambda can capture line because
            // the enhanced-for variable is effectively final on each pass.
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /** {@code /jrhelves diag town} -- one-off nearest-town summary. */
    private static int diagTown(CommandSourceStack source) {
        // As with diagElf, a source without a player is turned away, because the town readout is
        // computed relative to that player.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal(
                    "/jrhelves diag town is player-only."));
            return 0;
        }
        for (Component line :
                DiagLog.readoutTown(source.getLevel(), player)) {
            // The lines are relayed in the order DiagLog returns them. An empty result sends
            // nothing but still returns 1.
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }
}
