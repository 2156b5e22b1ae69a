// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.util;

/** Whether the client predicted an action or only the server does it. */
public enum Prediction { SERVER_ONLY, PREDICTED }
