// Stand-in for Fabric API, written from Forever Bank's calls.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to the other side; nothing the mod sends. */
public interface PacketSender {
}
