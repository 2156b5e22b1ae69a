// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.inventory;

/** The kinds of menu click. */
public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
