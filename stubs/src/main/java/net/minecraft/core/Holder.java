// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.core;

/** A registered value and its id. */
public record Holder<T>(T value, String getRegisteredName) {
}
