// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, COMMAND, SPAWNER }
