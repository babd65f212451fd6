/*
 * Registers both command trees on a fresh dispatcher and runs them from two sources on an empty
 * world: a visitor at permission level 0 and a gamemaster. Commands that the visitor may not use
 * must fail to parse, while commands that it may use, or that the gamemaster runs, return 0 and
 * leave a message explaining why nothing happened.
 */
package com.soldelio.elves.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TownCommandsTest {

    /**
     * Reads the newest message the source has received and fails with an index error if it has
     * received none.
     */
    private static String last(CommandSourceStack source) {
        List<Component> messages = source.messages();
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void townCommandsAreGatedAndNeedATown(@TempDir Path world) throws CommandSyntaxException {
        MinecraftServer server = new MinecraftServer(world);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        JrhElvesCommands.register(dispatcher);
        ElvenTownCommands.register(dispatcher);
        Vec3 here = new Vec3(0.5, 64, 0.5);
        // The permission level passed here is 0, the level an ordinary player gets.
        CommandSourceStack visitor = new CommandSourceStack(server, server.overworld(), here, 0, null);
        CommandSourceStack gm = new CommandSourceStack(server, server.overworld(), here,
                Commands.LEVEL_GAMEMASTERS, null);

        // Brigadier drops nodes whose requirement fails, so a gated command fails to parse for the
        // visitor and throws rather than returning a result.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("jrhelves town info", visitor));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("elventown tp", visitor));
        // The gamemaster passes the gate, but with no town registered the command returns 0 and
        // explains itself.
        assertEquals(0, dispatcher.execute("jrhelves anchor add tavern", gm));
        assertEquals("No towns exist yet (place a shop deed first).", last(gm));
        // The visitor may run locate, so this path reaches the empty-world message instead of
        // throwing.
        assertEquals(0, dispatcher.execute("elventown locate", visitor));
        assertEquals("No elven towns exist yet.", last(visitor));
        // The gamemaster source has no entity, so tp is refused as player-only even though the
        // permission check passes.
        assertEquals(0, dispatcher.execute("elventown tp", gm));
        assertEquals("/elventown tp is player-only (it moves you).", last(gm));
    }
}
