// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, CONSUME, FAIL, PASS }
