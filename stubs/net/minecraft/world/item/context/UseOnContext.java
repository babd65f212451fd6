// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext: only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Who used which stack on which block face. The player may be null (a use with no player). */
public class UseOnContext {
    private final Level level;
    private final Player player;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;

    /** A player's use of the item in {@code hand}. */
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(player.level(), player, hand, player.getItemInHand(hand), hitResult);
    }

    protected UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack,
                           BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
    }

    /** The level the block is in. */
    public Level getLevel() {
        return level;
    }

    /** The player, or null. */
    public Player getPlayer() {
        return player;
    }

    /** The used stack (live: shrinking it uses up items). */
    public ItemStack getItemInHand() {
        return itemStack;
    }

    /** The clicked block. */
    public BlockPos getClickedPos() {
        return hitResult.getBlockPos();
    }

    /** The clicked face of the block. */
    public Direction getClickedFace() {
        return hitResult.getDirection();
    }

    /** The exact point that was clicked. */
    public Vec3 getClickLocation() {
        return hitResult.getLocation();
    }
}
