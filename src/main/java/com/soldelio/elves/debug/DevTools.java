package com.soldelio.elves.debug;

/**
 * Compile-time switch for the developer tools.
 */
public final class DevTools {
    /**
     * Java inlines this constant into the classes that read it, so every one of them must be
     * rebuilt after changing it.
     */
    public static final boolean DEV_TOOLS = false;

    private DevTools() {}
}
