// Stand-in host (Fabric Loader and the game's console), written for Forever Bank: not the game.
package stubs.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Runs the mod's entrypoints, then the server (or the client alone) in the current directory,
 * reading console lines from stdin. See README.md for the console verbs.
 */
public final class Host {
    private Host() {}

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "server";
        Path dir = Path.of("").toAbsolutePath();
        new FabricLoader(dir);
        Files.createDirectories(dir.resolve("config"));
        JsonObject mod = JsonParser.parseString(new String(Host.class.getClassLoader().getResourceAsStream("fabric.mod.json").readAllBytes(),
            StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("entrypoints");
        Minecraft mc = null;
        if (!mode.equals("server")) {
            String name = args[1];
            mc = new Minecraft(new User(name, offline(name), UUID.randomUUID().toString().replace("-", "")));
            for (JsonElement c : mod.getAsJsonArray("client")) ((ClientModInitializer) create(c)).onInitializeClient();
        }
        if (mode.equals("client")) { client(mc); return; }
        for (JsonElement c : mod.getAsJsonArray("main")) ((ModInitializer) create(c)).onInitialize();
        MinecraftServer server = new MinecraftServer(dir, mode.equals("server"));
        if (mc != null) {
            mc.singleplayerServer = server;
            server.execute(() -> join(server, args[1]));
        }
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String l = line.trim();
                    if (!l.isEmpty()) server.execute(() -> run(server, l));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.execute(() -> server.halt(false));
        }, "console");
        console.setDaemon(true);
        console.start();
        server.runServer();
        System.exit(0);
    }

    private static Object create(JsonElement className) throws ReflectiveOperationException {
        return Class.forName(className.getAsString(), true, Host.class.getClassLoader()).getConstructor().newInstance();
    }

    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Client mode: connect ADDRESS, disconnect, stop. */
    private static void client(Minecraft mc) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("connect") && w.length == 2) {
                mc.currentServer = new ServerData("Minecraft Server", w[1]);
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new ClientPacketListener(), null, mc);
                System.out.println("connected to " + w[1]);
            } else if (w[0].equals("disconnect")) {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), mc);
                mc.currentServer = null;
                System.out.println("disconnected");
            } else if (!w[0].isEmpty()) {
                System.out.println("unknown client command: " + line);
            }
        }
        System.exit(0);
    }

    private static void join(MinecraftServer server, String name) {
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server, server.overworld(), new GameProfile(offline(name), name)));
        System.out.println(name + " joined the game");
    }

    /** One console line, on the server thread. */
    private static void run(MinecraftServer server, String line) {
        String[] w = line.split("\\s+");
        ServerLevel level = server.overworld();
        ServerPlayer p = w.length > 1 ? server.getPlayerList().getPlayerByName(w[1]) : null;
        try {
            switch (w[0]) {
                case "join" -> join(server, w[1]);
                case "leave" -> { server.getPlayerList().remove(need(p)); System.out.println(w[1] + " left the game"); }
                case "as" -> server.getCommands().performPrefixedCommand(need(p).createCommandSourceStack(), line.split("\\s+", 3)[2]);
                case "use" -> use(need(p), level, pos(w, 2), w.length > 5 && w[5].equals("sneak"));
                case "attack" -> System.out.println("[" + w[1] + "] attack: "
                    + AttackBlockCallback.EVENT.invoker().interact(need(p), level, InteractionHand.MAIN_HAND, pos(w, 2), Direction.UP));
                case "break" -> {
                    BlockPos pos = pos(w, 2);
                    BlockState st = level.getBlockState(pos);
                    BlockEntity be = level.getBlockEntity(pos);
                    if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, need(p), pos, st, be)) {
                        System.out.println("[" + w[1] + "] break refused at " + pos.toShortString());
                    } else {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, p, pos, st, be);
                        System.out.println("[" + w[1] + "] broke " + st + " at " + pos.toShortString());
                    }
                }
                case "click" -> {
                    if (need(p).containerMenu == null) System.out.println("[" + w[1] + "] no menu open");
                    else p.containerMenu.clicked(Integer.parseInt(w[2]), 0, ContainerInput.PICKUP, p);
                }
                case "close" -> { need(p).closeContainer(); System.out.println("[" + w[1] + "] closed the menu"); }
                case "inv" -> System.out.println("inv " + w[1] + ": " + totals(need(p).getInventory()));
                case "block" -> {
                    BlockPos pos = pos(w, 1);
                    BlockEntity be = level.getBlockEntity(pos);
                    System.out.println("block " + pos.toShortString() + ": " + level.getBlockState(pos) + (be instanceof Container c ? " " + totals(c) : ""));
                }
                case "explode" -> System.out.println("explosion broke "
                    + new ServerExplosion(level, pos(w, 1), Integer.parseInt(w[4])).explode() + " block(s)");
                case "mobbreak" -> System.out.println("zombie breaks " + pos(w, 1).toShortString() + ": "
                    + level.destroyBlock(pos(w, 1), true, EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL), 512));
                case "pickup" -> {
                    ItemStack st = new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse(w[2])).orElseThrow(), Integer.parseInt(w[3]));
                    System.out.println("[" + w[1] + "] picked up " + st);
                    if (!need(p).getInventory().add(st)) p.drop(st, false, Prediction.SERVER_ONLY);
                }
                default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("[console] ! " + line + ": " + e);
        }
    }

    private static ServerPlayer need(ServerPlayer p) {
        if (p == null) throw new IllegalArgumentException("no such player online");
        return p;
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    /** A right-click on the top face: the mods' callbacks, then the block opens or the held block is placed. */
    private static void use(ServerPlayer p, ServerLevel level, BlockPos pos, boolean sneak) {
        p.setShiftKeyDown(sneak);
        ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, new BlockHitResult(Direction.UP, pos));
        p.setShiftKeyDown(false);
        if (r != InteractionResult.PASS) return;
        if (level.getBlockEntity(pos) instanceof Container c && (!sneak || held.isEmpty())) {
            p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new ChestMenu(MenuType.GENERIC_9x3, id, inv, c, c.getContainerSize() / 9),
                Component.literal(level.getBlockState(pos).toString())));
        } else if (held.getItem() instanceof BlockItem b) {
            BlockPos at = pos.relative(Direction.UP);
            level.setBlockAndUpdate(at, b.getBlock().defaultBlockState());
            held.shrink(1);
            System.out.println("[" + p.name() + "] placed " + level.getBlockState(at) + " at " + at.toShortString());
        }
    }

    /** Item id = count over the plain and named stacks of a container. */
    private static Map<String, Integer> totals(Container c) {
        Map<String, Integer> m = new TreeMap<>();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (!st.isEmpty()) m.merge(BuiltInRegistries.ITEM.getKey(st.getItem()).toString(), st.getCount(), Integer::sum);
        }
        return m;
    }
}
