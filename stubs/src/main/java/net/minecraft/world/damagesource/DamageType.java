// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
