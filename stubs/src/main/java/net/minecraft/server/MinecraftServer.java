// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A dedicated or integrated server: one overworld in world/ (blocks, container contents and
 * forced chunks in world/level.json), a player list, the commands, and a server thread that
 * runs the tasks handed to execute() and ticks 20 times a second.
 */
public class MinecraftServer implements Executor {
    static {
        Items.AIR.getClass(); // fills the registries
    }

    private final boolean dedicated;
    private final Path worldDir;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path gameDir, boolean dedicated) {
        this.dedicated = dedicated;
        worldDir = gameDir.resolve("world");
        playerList = new PlayerList(this, gameDir);
        loadLevel();
        commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED, new CommandBuildContext());
    }

    public Path getWorldPath(LevelResource r) { return worldDir.resolve(r.id()); }
    public Path getWorldDir() { return worldDir; }
    public boolean isDedicatedServer() { return dedicated; }
    /**
     * Always false, even when dedicated, unlike Minecraft, where a dedicated server reports true
     * and an integrated one reports whether it is open to LAN.
     */
    public boolean isPublished() { return false; }
    public int getPlayerCount() { return playerList.getPlayers().size(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    /**
     * The wait flag is ignored, unlike Minecraft, which then blocks until the server thread has
     * finished.
     */
    public void halt(boolean wait) { running = false; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, null, "Server", PermissionLevel.OWNERS);
    }

    /** Runs at once on the server thread, otherwise at the start of the next tick. */
    @Override
    public void execute(Runnable r) {
        if (Thread.currentThread() == serverThread) r.run();
        else tasks.add(r);
    }

    /** SERVER_STARTED, ticks until halted, SERVER_STOPPING, save. */
    public void runServer() throws InterruptedException {
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        long next = System.nanoTime();
        while (running) {
            // Tasks queued during the sleep wait for the next tick here, unlike Minecraft, which
            // runs them while waiting for the tick.
            for (Runnable r; (r = tasks.poll()) != null; ) r.run();
            tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
        saveEverything(true, true, true);
    }

    public void tickServer() {
        tickCount++;
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        JsonArray blocks = new JsonArray();
        for (Map.Entry<BlockPos, BlockState> e : overworld.blocks().entrySet()) {
            BlockPos p = e.getKey();
            JsonObject b = new JsonObject();
            b.addProperty("x", p.getX());
            b.addProperty("y", p.getY());
            b.addProperty("z", p.getZ());
            b.addProperty("block", e.getValue().toString());
            if (overworld.getBlockEntity(p) instanceof Container c) {
                JsonArray items = new JsonArray();
                for (int i = 0; i < c.getContainerSize(); i++) {
                    JsonObject s = c.getItem(i).toJson();
                    s.addProperty("slot", i);
                    if (!c.getItem(i).isEmpty()) items.add(s);
                }
                b.add("items", items);
            }
            blocks.add(b);
        }
        JsonArray forced = new JsonArray();
        overworld.getForcedChunks().forEach(forced::add);
        JsonObject o = new JsonObject();
        o.add("blocks", blocks);
        o.add("forced", forced);
        PlayerList.write(worldDir.resolve("level.json"), o);
        return true;
    }

    private void loadLevel() {
        Path f = worldDir.resolve("level.json");
        if (!Files.exists(f)) return;
        JsonObject o = PlayerList.read(f).getAsJsonObject();
        for (JsonElement e : o.getAsJsonArray("blocks")) {
            JsonObject b = e.getAsJsonObject();
            BlockPos p = new BlockPos(b.get("x").getAsInt(), b.get("y").getAsInt(), b.get("z").getAsInt());
            overworld.setBlock(p, BuiltInRegistries.BLOCK.getOptional(Identifier.parse(b.get("block").getAsString())).orElseThrow().defaultBlockState(), 3);
            BlockEntity be = overworld.getBlockEntity(p);
            if (b.has("items") && be instanceof Container c) for (JsonElement s : b.getAsJsonArray("items")) {
                c.setItem(s.getAsJsonObject().get("slot").getAsInt(), ItemStack.fromJson(s.getAsJsonObject()));
            }
        }
        for (JsonElement e : o.getAsJsonArray("forced")) overworld.getForcedChunks().add(e.getAsLong());
    }
}
