// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what the mod uses.
// Stand-in only (not Minecraft names): messages() is the list of every chat and action-bar message
// the player was sent, in order, which the host prints and may clear; setPermissionLevel sets the
// operator level that hasPermissions checks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player: a named living entity with an inventory, abilities, messages and open menus. */
public abstract class Player extends LivingEntity {
    /** Ticks before a dropped stack can be picked up. */
    private static final int DROP_PICKUP_DELAY = 40;

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final List<Component> messages = new ArrayList<>();
    /** The menu open now, or null when none is. */
    public AbstractContainerMenu containerMenu;
    /** Stand-in: the title of the open menu, as its screen shows it. */
    public Component containerTitle;
    private int containerCounter;
    private boolean shiftKeyDown;
    private int permissionLevel;

    /** A player named {@code name} in {@code level}. */
    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    /** The player's 36 slots. */
    public Inventory getInventory() {
        return inventory;
    }

    /** The game-mode abilities. */
    public Abilities getAbilities() {
        return abilities;
    }

    /** The main hand is the inventory's selected hotbar slot. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }

    // ---- messages and permissions --------------------------------------------------------------

    /** Shows a chat message. */
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {
        messages.add(message);
    }

    /** Stand-in: every message sent to the player, oldest first (live list). */
    public List<Component> messages() {
        return messages;
    }

    /** Whether the player's operator level is at least {@code level}. */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** The operator level, 0 (none) to 4. */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Stand-in: sets the operator level. */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    // ---- sneaking ------------------------------------------------------------------------------

    /** Whether the sneak key is held. */
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Presses or releases the sneak key. */
    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /** Sneak + use: the alternative use of blocks, items and entities. */
    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    // ---- using and hitting entities -----------------------------------------------------------

    /**
     * A right-click on {@code entity}: the entity handles it first; when it does not, the item in
     * {@code hand} is used on it if it is living.
     */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        InteractionResult result = entity.interact(this, hand, location);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            return stack.getItem().interactLivingEntity(stack, this, living, hand);
        }
        return result;
    }

    /** A left-click on {@code target}: a melee hit of the player's attack damage. */
    public void attack(Entity target) {
        if (level() instanceof ServerLevel server) {
            target.hurtServer(server, server.damageSources().playerAttack(this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    // ---- dropping ------------------------------------------------------------------------------

    /**
     * An item entity for {@code stack} just below the eyes, thrown the way the player faces (or in a
     * random direction); not yet added to the level.
     */
    public ItemEntity createItemStackToDrop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(DROP_PICKUP_DELAY);
        double yaw = Math.toRadians(throwRandomly ? random.nextFloat() * 360.0F : getYRot());
        double speed = throwRandomly ? random.nextFloat() * 0.5 : 0.3;
        item.setDeltaMovement(new Vec3(-Math.sin(yaw) * speed, 0.2, Math.cos(yaw) * speed));
        return item;
    }

    /** Throws {@code stack} out in front of the player; returns the item entity, or null. */
    public ItemEntity drop(ItemStack stack, boolean retainOwnership) {
        ItemEntity item = createItemStackToDrop(stack, false, retainOwnership);
        if (item != null) level().addFreshEntity(item);
        return item;
    }

    // ---- menus ---------------------------------------------------------------------------------

    /** Opens the provider's menu, closing the one open before; returns the new menu's id. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        containerTitle = provider.getDisplayName();
        return OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu, if any. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        containerMenu = null;
        if (menu != null) menu.removed(this);
    }

    /** Closes a menu the player may no longer use (a vehicle gone, a merchant busy). */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }
}
