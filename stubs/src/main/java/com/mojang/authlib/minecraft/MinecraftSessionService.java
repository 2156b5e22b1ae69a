// Stand-in for authlib, written from Forever Bank's calls.
package com.mojang.authlib.minecraft;

import java.util.UUID;

public interface MinecraftSessionService {
    /** Tells the session service that this account joins the server with that id. */
    void joinServer(UUID profileId, String authenticationToken, String serverId);
}
