// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Online players, ops (ops.json) and player data (world/playerdata/UUID.json). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final TreeSet<String> ops = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Path opsFile;

    public PlayerList(MinecraftServer server, Path gameDir) {
        this.server = server;
        opsFile = gameDir.resolve("ops.json");
        // ops.json here is a plain array of names; the game stores objects with uuid, name and
        // level, which getAsString would not accept.
        if (Files.exists(opsFile)) for (JsonElement e : read(opsFile).getAsJsonArray()) ops.add(e.getAsString());
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null); }
    public ServerPlayer getPlayerByName(String name) { return players.stream().filter(p -> p.name().equalsIgnoreCase(name)).findFirst().orElse(null); }
    /**
     * Ops match by name here, ignoring case; the game looks them up by profile id.
     */
    public boolean isOp(GameProfile p) { return ops.contains(p.name()); }

    public void op(String name) {
        ops.add(name);
        JsonArray a = new JsonArray();
        ops.forEach(a::add);
        write(opsFile, a);
    }

    public void placeNewPlayer(ServerPlayer p) {
        Path f = dataFile(p);
        if (Files.exists(f)) {
            JsonObject o = read(f).getAsJsonObject();
            p.setCreative(o.get("creative").getAsBoolean());
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject s = e.getAsJsonObject();
                p.getInventory().setItem(s.get("slot").getAsInt(), ItemStack.fromJson(s));
            }
        }
        players.add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, null, server);
    }

    public void remove(ServerPlayer p) {
        p.closeContainer();
        save(p);
        players.remove(p);
    }

    public void saveAll() { players.forEach(this::save); }

    private void save(ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("creative", p.isCreative());
        JsonArray items = new JsonArray();
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).isEmpty()) continue;
            JsonObject s = inv.getItem(i).toJson();
            s.addProperty("slot", i);
            items.add(s);
        }
        o.add("items", items);
        write(dataFile(p), o);
    }

    private Path dataFile(ServerPlayer p) { return server.getWorldDir().resolve("playerdata").resolve(p.getUUID() + ".json"); }

    public static JsonElement read(Path f) {
        try { return JsonParser.parseString(Files.readString(f)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void write(Path f, JsonElement json) {
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, json.toString());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
