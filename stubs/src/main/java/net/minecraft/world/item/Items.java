// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = reg("air", new Item(64));
    public static final Item NETHER_STAR = reg("nether_star", new Item(64));
    public static final Item NETHERITE_SCRAP = reg("netherite_scrap", new Item(64));
    public static final Item DIAMOND = reg("diamond", new Item(64));
    public static final Item GLASS_PANE = reg("glass_pane", new Item(64));
    public static final Item PAPER = reg("paper", new Item(64));
    public static final Item WHEAT = reg("wheat", new Item(64));
    public static final Item HOPPER_MINECART = reg("hopper_minecart", new Item(1));
    public static final Item STONE = reg("stone", new BlockItem(Blocks.STONE));
    public static final Item BARREL = reg("barrel", new BlockItem(Blocks.BARREL));
    public static final Item CHEST = reg("chest", new BlockItem(Blocks.CHEST));
    public static final Item HOPPER = reg("hopper", new BlockItem(Blocks.HOPPER));
    public static final Item DROPPER = reg("dropper", new BlockItem(Blocks.DROPPER));
    public static final Item DISPENSER = reg("dispenser", new BlockItem(Blocks.DISPENSER));

    private static Item reg(String id, Item item) { return BuiltInRegistries.ITEM.register(id, item); }

    private Items() {}
}
