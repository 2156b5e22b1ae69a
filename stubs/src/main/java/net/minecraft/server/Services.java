// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
}
