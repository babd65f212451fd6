// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what the mod uses.
// Stand-in only (not a Minecraft name): messages() lists what a source without a player was sent,
// which the host prints; a player source sends to the player, who records it.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: where, with which permission level, and whether a player. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final List<Component> messages = new ArrayList<>();

    /** A source at {@code position} in {@code level}; {@code player} is null for the console or a command block. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel,
            ServerPlayer player) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }

    /** The level the command runs in. */
    public ServerLevel getLevel() {
        return level;
    }

    /** Where the command runs. */
    public Vec3 getPosition() {
        return position;
    }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** Whether the source's permission level is at least {@code level}. */
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Reports success; {@code broadcastToOps} is accepted and not used. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    /** Reports a failure. */
    public void sendFailure(Component message) {
        send(message);
    }

    /** Stand-in: what this source was sent, when it has no player. */
    public List<Component> messages() {
        return messages;
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else messages.add(message);
    }
}
