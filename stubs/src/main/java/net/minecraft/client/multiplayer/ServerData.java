// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.client.multiplayer;

/** A server entry of the multiplayer list. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
