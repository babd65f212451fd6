// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: only what the mod uses.
package net.neoforged.api.distmarker;

/** The side a mod class runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
