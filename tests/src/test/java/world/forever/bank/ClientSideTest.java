/*
 * Drives the mod in singleplayer and client modes through Game. It checks that a world linked to a
 * local hub process forwards deposits and death facts and receives deliveries, and that refused
 * deposits are refunded. It also checks that joining a server listed in the mirrors config
 * launches a mirror sidecar, which disconnect stops. Hub-backed tests start stubs/hub on a port
 * from freePort, link the world with linked, and destroy the hub in a finally block so a failed
 * assertion never leaves it running. The hub's JSON state file is what the tests poll to see what
 * reached it.
 */
package world.forever.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 23 and 24: the singleplayer Swapstone bridge (with the hub replacement) and the client mirror. */
class ClientSideTest {
    /**
     * Sixty-four hex characters, so it passes the 64-hex EndpointId check a mirror entry must
     * meet; the generated sidecar.toml must carry it in its allowlist.
     */
    static final String PRIMARY = "ab".repeat(32);
    @TempDir Path dir;

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket before returning so the hub
     * can bind that number; where no hub is started, connecting to it is refused.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** stubs/hub on 127.0.0.1:port with this state file; returns once it listens. */
    static Process hub(int port, Path state) throws Exception {
        Process p = new ProcessBuilder(Game.ROOT.resolve("stubs/hub").toString(), String.valueOf(port), state.toString())
            .redirectErrorStream(true).start();
        // Blocks until the hub prints its first line; stderr is merged into stdout, so a start-up
        // error appears in the assertion message instead of the banner.
        String l = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(l != null && l.contains("listening on http://127.0.0.1:" + port), "hub: " + l);
        return p;
    }

    /**
     * Points hubUrl at the local hub, starts singleplayer as alice and links with a code; returns
     * only after the success message, so callers can rely on the world already holding a token.
     */
    static Game linked(Game g, int port) throws Exception {
        g.config("\"hubUrl\": \"http://127.0.0.1:" + port + "\"").start("singleplayer", "alice");
        g.await("alice joined the game");
        g.send("as alice bank link ABC-123");
        g.await("[alice] Linked! This world now trades with Swapstone.");
        return g;
    }

    @Test
    void linkedWorldDepositsSendsFactsAndReceivesDeliveries() throws Exception {
        int port = freePort();
        Process hub = hub(port, dir.resolve("hub.json"));
        try (Game g = new Game(dir)) {
            linked(g, port);
            String token = g.awaitFile("world/forever/swapstone.json", "\"token\":\"");
            // The regex pulls the hex token out of the world's link file; finding the same token
            // in hub.json proves the hub stored what the world keeps.
            assertTrue(Files.readString(dir.resolve("hub.json")).contains(token.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1")), token);
            g.send("pickup alice minecraft:wheat 10", "as alice bank deposit item minecraft:wheat 10");
            g.await("[alice] In Swapstone: 10 wheat (from your world).");
            g.awaitFile("hub.json", "\"minecraft:wheat\": 10");
            // Redeeming is refused in a linked world, and the player is pointed to the app
            // instead.
            g.send("as alice bank redeem 1 0");
            g.await("[alice] In a linked world, use the Swapstone app");
            // A player death must reach the hub as a fact, seen as a death entry in its state
            // file.
            g.send("kill alice");
            g.awaitFile("hub.json", "\"kind\": \"death\"");
            // Posts to the hub as the app would, queueing 3 wheat for alice; the hub keeps the
            // delivery in its state until the world collects it.
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/app/send"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"alice\",\"item\":\"minecraft:wheat\",\"count\":3}")).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, r.statusCode(), r.body());
            g.awaitFile("hub.json", "\"count\": 3");
            // The sprint gives the world's polling loop time to fetch the queued delivery and hand
            // it over.
            g.send("tick sprint 200");
            g.await("[alice] From Swapstone: 3 wheat.");
            g.send("inv alice");
            assertTrue(g.await("inv alice").contains("minecraft:wheat=3"));
            // The list empties once the world has taken the delivery, so the same 3 wheat is not
            // handed over twice.
            g.awaitFile("hub.json", "\"deliveries\": []");
            g.stop();
        } finally {
            hub.destroy();
        }
    }

    @Test
    void linkWithTheHubDownSaysItCannotReachIt() throws Exception {
        // No hub is started on this port, so the link attempt finds nothing listening.
        int port = freePort();
        try (Game g = new Game(dir)) {
            g.config("\"hubUrl\": \"http://127.0.0.1:" + port + "\"").start("singleplayer", "alice");
            g.await("alice joined the game");
            g.send("as alice bank link ABC-123");
            g.await("[alice] Link failed: can't reach the Swapstone hub at http://127.0.0.1:" + port);
            // A failed link writes no link file, so the world stays unlinked.
            assertFalse(Files.exists(dir.resolve("world/forever/swapstone.json")));
        }
    }

    @Test
    void aRefusedDepositGivesTheItemsBack() throws Exception {
        int port = freePort();
        Process hub = hub(port, dir.resolve("hub.json"));
        try (Game g = new Game(dir)) {
            linked(g, port);
            hub.destroy();
            // Waiting for exit frees the port before a new hub binds the same number.
            hub.waitFor();
            hub = hub(port, dir.resolve("fresh.json")); // the world's token is unknown here: 401
            // The retry round resends the deposit while its first answer is still queued: one refund.
            g.send("pickup alice minecraft:wheat 10", "as alice bank deposit item minecraft:wheat 10", "tick sprint 200");
            g.await("[alice] Swapstone refused the deposit: unknown token. Your items are back.");
            // Sent with the hub down and refused while alice is away, it stays pending until she is back.
            hub.destroy();
            hub.waitFor();
            // The deposit goes out while no hub runs, and alice leaves before any answer can
            // arrive.
            g.send("pickup alice minecraft:wheat 10", "as alice bank deposit item minecraft:wheat 10", "leave alice");
            g.await("alice left the game");
            hub = hub(port, dir.resolve("fresh.json"));
            g.send("tick sprint 200");
            Thread.sleep(1000);
            g.send("join alice", "tick sprint 200");
            g.await("[alice] Swapstone refused the deposit: unknown token. Your items are back.");
            g.send("inv alice");
            // Twenty wheat means both 10-wheat deposits came back and the hub kept none.
            assertTrue(g.await("inv alice").contains("minecraft:wheat=20"));
            g.awaitFile("world/forever/swapstone.json", "\"pending\":{}"); // the refused deposit is settled, not retried
        } finally {
            hub.destroy();
        }
    }

    @Test
    void joiningAMirroredServerStartsTheMirrorAndDisconnectStopsIt() throws Exception {
        try (Game g = new Game(dir)) {
            // The mirrors config maps the server address to PRIMARY before the client starts, so
            // connecting finds the entry.
            g.config("").write("config/forever-mirrors.json", "{\"mc.example.net:25565\": \"" + PRIMARY + "\"}")
                .start("client", "alice").send("connect mc.example.net:25565");
            // The sidecar directory name replaces the colon of host:port with an underscore.
            String toml = g.awaitFile("forever-mirrors/mc.example.net_25565/sidecar.toml", "[p2p]");
            assertTrue(toml.contains("role = \"mirror\"") && toml.contains("allowlist = [\"" + PRIMARY + "\"]"), toml);
            g.awaitLog("Your mirror EndpointId");
            Path pidFile = dir.resolve("forever-mirrors/mc.example.net_25565/sidecar.pid");
            // An empty search text makes awaitFile return as soon as the pid file exists and can
            // be read.
            long pid = Long.parseLong(g.awaitFile("forever-mirrors/mc.example.net_25565/sidecar.pid", "").trim());
            assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
            g.send("disconnect");
            g.await("disconnected");
            assertFalse(Files.exists(pidFile));
            // Waits up to 10 seconds for the sidecar to exit; if it is still alive, orTimeout
            // makes join throw and the test fails.
            ProcessHandle.of(pid).ifPresent(h -> h.onExit().orTimeout(10, java.util.concurrent.TimeUnit.SECONDS).join());
            g.stop();
        }
    }

    @Test
    void noEntryOrABadEntryStartsNoMirror() throws Exception {
        try (Game g = new Game(dir)) {
            g.config("").start("client", "alice").send("connect other.example.net:25565");
            g.await("connected to other.example.net:25565");
            g.awaitLog("No mirror configured for other.example.net:25565");
            // With no entry for the server, the mirrors config is left as an empty JSON object.
            assertEquals("{}", Files.readString(dir.resolve("config/forever-mirrors.json")).trim());
            // "1234" is not 64 hex characters, so the entry is rejected and no sidecar config is
            // written.
            g.write("config/forever-mirrors.json", "{\"bad.example.net:25565\": \"1234\"}").send("connect bad.example.net:25565");
            g.await("connected to bad.example.net:25565");
            g.awaitLog("mirror entry for bad.example.net:25565 is not a 64-hex EndpointId");
            assertFalse(Files.exists(dir.resolve("forever-mirrors/bad.example.net_25565/sidecar.toml")));
            g.stop();
        }
    }
}
