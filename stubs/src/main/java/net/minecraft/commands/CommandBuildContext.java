// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.commands;

/** The registries command arguments look items and blocks up in; here BuiltInRegistries. */
public class CommandBuildContext {
}
