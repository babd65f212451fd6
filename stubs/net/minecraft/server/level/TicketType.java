// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only what the mod uses.
package net.minecraft.server.level;

/**
 * A kind of chunk ticket: a reason to keep chunks loaded. {@code timeout} 0 means the ticket stays
 * until removed (the stand-in keeps every ticket until removed); {@code flags} are accepted.
 */
public record TicketType(long timeout, int flags) {
}
