// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.server.permissions;

public enum PermissionLevel { ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS }
