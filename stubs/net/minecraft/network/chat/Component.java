// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what the mod uses.
package net.minecraft.network.chat;

/** A chat text. */
public interface Component {
    /** The plain text, with translation keys resolved. */
    String getString();

    /** A literal text. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    /**
     * A text looked up by key in the {@code assets/<namespace>/lang/en_us.json} files on the class
     * path, as the client's language does; an unknown key shows as itself.
     */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }
}
