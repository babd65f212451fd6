/*
 * Founds a complete elven city at the clicked block on the server in one use, then reports how
 * much of it was built. The fixed plot list is passed to SeedNaturalTown.foundTownAt, and a
 * refusal there ends the use with FAIL. On success the town is found again by position and checked
 * with TownCompletion. The placed count is derived from the missing list plus the trade and deed
 * office anchors. Results go to the player's chat through say and to the log.
 */
package com.soldelio.elves.debug;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.town.SeedNaturalTown;
import com.soldelio.elves.town.TownCompletion;
import com.soldelio.elves.town.TownRecord;
import com.soldelio.elves.town.TownRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * DEV TOOL — founds a high elf city in one right-click via
 * {@link SeedNaturalTown#foundTownAt} with the fixed {@link #CITY_PLOTS} layout, then
 * runs the completion check and reports what was placed and what was skipped.
 */
public class CitySpawnerItem extends Item {

    /**
     * The fixed city layout: each plot's name and its offsets from the town center.
     */
    public static final List<SeedNaturalTown.Plot> CITY_PLOTS = List.of(
            new SeedNaturalTown.Plot("town_center", 0, 0, 1),
            new SeedNaturalTown.Plot("deed_office", 40, 0, 17),
            new SeedNaturalTown.Plot("general_smithy", -40, 0, 15),
            new SeedNaturalTown.Plot("tavern", 0, 40, 13),
            new SeedNaturalTown.Plot("well", 0, -40, 5),
            new SeedNaturalTown.Plot("library", 40, 40, 15),
            new SeedNaturalTown.Plot("shrine", -40, 40, 7),
            new SeedNaturalTown.Plot("recruitment_office", 40, -40, 11),
            new SeedNaturalTown.Plot("theater", -40, -40, 25),
            new SeedNaturalTown.Plot("librarian_shop", -80, 0, 11),
            new SeedNaturalTown.Plot("butcher_shop", 80, 40, 11),
            new SeedNaturalTown.Plot("cartographer_shop", 80, -40, 11),
            new SeedNaturalTown.Plot("cleric_shop", -80, 40, 11),
            new SeedNaturalTown.Plot("farmer_shop", -80, -40, 11),
            new SeedNaturalTown.Plot("fisherman_shop", 40, 80, 11),
            new SeedNaturalTown.Plot("fletcher_shop", -40, 80, 11),
            new SeedNaturalTown.Plot("leatherworker_shop", 40, -80, 11),
            new SeedNaturalTown.Plot("mason_shop", -40, -80, 11),
            new SeedNaturalTown.Plot("shepherd_shop", 0, 80, 11),
            new SeedNaturalTown.Plot("trade_office", 80, 0, 21));

    public CitySpawnerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client returns success without acting; all founding happens on the server, which
        // makes the cast below valid.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;

        ServerLevel server = (ServerLevel) context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();

        // The boolean result is the only failure signal checked; false stops here with a red
        // message and FAIL.
        boolean founded = SeedNaturalTown.foundTownAt(server, clicked, CITY_PLOTS, null);
        if (!founded) {
            say(player, "City Spawner: founding failed -- the center refused (needs the"
                    + " overworld, open flat ground, and 1024+ blocks from any existing town"
                    + " center).", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        TownRegistry registry = TownRegistry.get(server);
        // The new town is found by the clicked position rather than by an id from foundTownAt. If
        // none is found the use still returns success, because founding reported true.
        TownRecord town = registry.townNear(clicked);
        if (town == null) {
            say(player, "City Spawner: town founded but no town record within range -- check"
                    + " the log.", ChatFormatting.RED);
            return InteractionResult.SUCCESS_SERVER;
        }

        // Completion check plus plot accounting: every plot except the town center,
        // minus the missing ones and an absent trade or deed office.
        boolean complete = TownCompletion.isComplete(town);
        List<String> missing = TownCompletion.missing(town);
        boolean tradeOffice = town.anchor("trade_office") != null;
        boolean deedOffice = town.anchor("deed_office") != null;
        // Worked example: 19 buildings, 2 names missing, trade office present, deed office absent
        // gives 19 - 2 - 0 - 1 = 16 placed.
        int placed = CITY_PLOTS.size() - 1 - missing.size()
                - (tradeOffice ? 0 : 1) - (deedOffice ? 0 : 1);

        // Only the first 8 characters of the town id are shown. The line is green only when the
        // completion check passes, otherwise yellow.
        say(player, "City Spawner: town " + town.townId().toString().substring(0, 8)
                + " founded at " + town.center().toShortString() + " -- " + placed + " of "
                + (CITY_PLOTS.size() - 1) + " buildings placed, isComplete=" + complete
                + ", trade office " + (tradeOffice ? "PLACED" : "SKIPPED") + ".",
                complete ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        // The skipped list is sent only when at least one plot is missing.
        if (!missing.isEmpty()) {
            say(player, "City Spawner: skipped (ground/clearance refused): "
                    + String.join(", ", missing), ChatFormatting.YELLOW);
        }
        // The log line is written even when there is no player to receive chat.
        JrhElves.LOGGER.info("City Spawner: town {} complete={} missing={} tradeOffice={}",
                town.townId(), complete, missing, tradeOffice);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * With no player the message is dropped silently.
     */
    private static void say(Player player, String message, ChatFormatting color) {
        if (player != null) player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
