// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only what the mod uses.
package net.minecraft.world;

/** The outcome of using an item or interacting with an entity; compared by identity. */
public interface InteractionResult {
    /** Succeeded on both sides. */
    InteractionResult SUCCESS = new Success("SUCCESS");
    /** Succeeded; the client is told only through the server. */
    InteractionResult SUCCESS_SERVER = new Success("SUCCESS_SERVER");
    /** Succeeded without the swing. */
    InteractionResult CONSUME = new Success("CONSUME");
    /** Refused; nothing else is tried. */
    InteractionResult FAIL = new Other("FAIL");
    /** Not handled; the next handler may try. */
    InteractionResult PASS = new Other("PASS");

    /** True for the success results. */
    default boolean consumesAction() {
        return false;
    }

    /** A successful result. */
    record Success(String name) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A failed or passed result. */
    record Other(String name) implements InteractionResult {
        @Override
        public String toString() {
            return name;
        }
    }
}
