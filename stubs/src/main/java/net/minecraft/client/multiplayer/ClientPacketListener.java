// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.client.multiplayer;

/** The client's connection to a server. */
public class ClientPacketListener {
}
