// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: only what the mod
// uses, which is the merchant level thresholds (the villager type, profession and level it also
// holds in the game are left out).
package net.minecraft.world.entity.npc.villager;

/** Merchant levels 1 (novice) to 5 (master) and the experience each needs. */
public final class VillagerData {
    /** The lowest and highest merchant levels. */
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;
    /** Experience at which each level starts, from level 1 (level 5 starts at 250). */
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = {0, 10, 70, 150, 250};

    private VillagerData() {
    }

    /** Experience at which {@code level} gives way to the next; 0 when it cannot level up. */
    public static int getMaxXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0;
    }

    /** Whether a merchant at {@code level} can still reach a higher level. */
    public static boolean canLevelUp(int level) {
        return level >= MIN_VILLAGER_LEVEL && level < MAX_VILLAGER_LEVEL;
    }
}
