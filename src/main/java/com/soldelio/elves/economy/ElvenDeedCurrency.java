/*
 * Defines the material currencies that deed and vehicle bills are priced in. Each constant pairs a
 * display label with a predicate over item stacks, and matches() asks that predicate only for
 * non-empty stacks. The catalog pages print each bill line as its amount followed by the
 * currency's label.
 */
package com.soldelio.elves.economy;

import java.util.function.Predicate;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The elven building-deed currencies. Each is a grouping of broadly interchangeable vanilla materials,
 * matched by its own predicate.
 */
public enum ElvenDeedCurrency {
    QUARTZ_BLOCKS("Quartz Blocks", stack -> stack.is(Items.QUARTZ_BLOCK)),
    STONE_BRICKS("Stone Bricks", stack -> stack.is(Items.STONE_BRICKS)),
    COBBLESTONE("Cobblestone", stack -> stack.is(Items.COBBLESTONE)),
    DIORITE("Diorite", stack -> stack.is(Items.DIORITE) || stack.is(Items.POLISHED_DIORITE)),
    /**
     * Grass blocks pay the same as dirt.
     */
    DIRT("Dirt", stack -> stack.is(Items.DIRT) || stack.is(Items.GRASS_BLOCK)),
    FLOWERS("Flowers", stack -> stack.is(Items.POPPY) || stack.is(Items.DANDELION)
            || stack.is(Items.CORNFLOWER) || stack.is(Items.OXEYE_DAISY) || stack.is(Items.LILY_OF_THE_VALLEY)
            || stack.is(Items.AZURE_BLUET) || stack.is(Items.ALLIUM) || stack.is(Items.BLUE_ORCHID)
            || stack.is(Items.ORANGE_TULIP) || stack.is(Items.PINK_TULIP) || stack.is(Items.RED_TULIP)
            || stack.is(Items.WHITE_TULIP)),
    /**
     * Only oak, pale oak and cherry logs count; other logs do not match.
     */
    TIMBER("Timber", stack -> stack.is(Items.OAK_LOG) || stack.is(Items.PALE_OAK_LOG) || stack.is(Items.CHERRY_LOG)),
    IRON_BLOCKS("Iron Blocks", stack -> stack.is(Items.IRON_BLOCK)),
    GOLD_BLOCKS("Gold Blocks", stack -> stack.is(Items.GOLD_BLOCK)),
    LAPIS_BLOCKS("Lapis Blocks", stack -> stack.is(Items.LAPIS_BLOCK)),
    /**
     * Matched by item tag, so every wool colour in the tag pays.
     */
    WOOL("Wool", stack -> stack.is(ItemTags.WOOL)),
    STRING("String", stack -> stack.is(Items.STRING)),
    GLASS("Glass", stack -> stack.is(Items.GLASS)),
    /**
     * Any item listed in Items.DYE counts, so all dye colours share one currency.
     */
    DYE("Dye", stack -> Items.DYE.asList().contains(stack.getItem())),
    COAL_BLOCKS("Coal Blocks", stack -> stack.is(Items.COAL_BLOCK)),
    HONEYCOMB("Honeycomb", stack -> stack.is(Items.HONEYCOMB)),
    REDSTONE("Redstone", stack -> stack.is(Items.REDSTONE)),
    FLINT("Flint", stack -> stack.is(Items.FLINT)),
    /**
     * Items.BRICK is the single brick item, not the bricks block.
     */
    BRICKS("Bricks", stack -> stack.is(Items.BRICK)),
    WHEAT("Wheat", stack -> stack.is(Items.WHEAT)),
    PAPER("Paper", stack -> stack.is(Items.PAPER)),
    LEATHER("Leather", stack -> stack.is(Items.LEATHER)),
    SEA_LANTERNS("Sea Lanterns", stack -> stack.is(Items.SEA_LANTERN)),
    END_RODS("End Rods", stack -> stack.is(Items.END_ROD)),
    BLAZE_RODS("Blaze Rods", stack -> stack.is(Items.BLAZE_ROD)),
    EMERALD_BLOCKS("Emerald Blocks", stack -> stack.is(Items.EMERALD_BLOCK));

    /**
     * Shown after the amount on catalog pages, for example "16 Timber" on the wagon page.
     */
    private final String label;
    private final Predicate<ItemStack> matcher;

    ElvenDeedCurrency(String label, Predicate<ItemStack> matcher) {
        this.label = label;
        this.matcher = matcher;
    }

    public String label() {
        return label;
    }

    /**
     * The empty check comes first, so an empty stack never pays, whatever the predicate would say.
     */
    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && matcher.test(stack);
    }
}
