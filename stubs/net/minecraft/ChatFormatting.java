// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what the mod uses.
package net.minecraft;

/** Text colours; the stand-in prints plain text, so a colour is only a value here. */
public enum ChatFormatting {
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    /** The legacy formatting code, e.g. {@code §a}. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
