// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account. */
public final class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;

    public User(String name, UUID profileId, String accessToken) { this.name = name; this.profileId = profileId; this.accessToken = accessToken; }
    public String getName() { return name; }
    public UUID getProfileId() { return profileId; }
    public String getAccessToken() { return accessToken; }
}
