/*
 * Covers start-up and shutdown. It checks that missing config keys get defaults and an old hub URL
 * is migrated, and that the status file exists only while the server runs. A malformed outbox must
 * leave bank commands refused. The sidecar launcher must write its TOML and pid file, restart a
 * killed sidecar through its watchdog, and leave a still-running sidecar from an earlier pid file
 * alone.
 */
package world.forever.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 20: start and stop, the sidecar launcher. */
class StartTest {
    @TempDir Path dir;

    @Test
    void startWritesDefaultsMigratesTheOldHubAndStopsCleanly() throws Exception {
        try (Game g = new Game(dir)) {
            // The config holds only an old hubUrl; after start it must hold the new URL and the
            // default maxDepositItemsPerCommand of 2304.
            g.write("config/forever-bank.json", "{\"hubUrl\": \"http://100.66.62.34:8797\"}").start();
            g.awaitLog("mixin self-check: explosion=true mobBreak=true commandTaint=true");
            g.awaitLog("No policy file");
            // Rewritten every 5 s; the first write comes before the first tick.
            String status = g.awaitFile("world/forever/mc_status.json", "\"mode\":\"dedicated\"");
            assertTrue(status.contains("\"players\":0,\"ts\":"), status);
            String cfg = Files.readString(dir.resolve("config/forever-bank.json"));
            assertTrue(cfg.contains("\"hubUrl\": \"https://hub.example\"") && cfg.contains("\"maxDepositItemsPerCommand\": 2304"), cfg);
            g.stop();
            // A clean stop deletes the status file, so its presence means the server is running.
            assertFalse(Files.exists(dir.resolve("world/forever/mc_status.json")));
        }
    }

    @Test
    void anUnreadableOutboxLeavesTheBankNotReady() throws Exception {
        try (Game g = new Game(dir)) {
            // A non-JSON outbox line makes bank start-up fail, and player commands answer "not
            // ready" instead.
            g.write("world/forever/outbox.jsonl", "not json\n").start().send("join alice", "as alice bank balance");
            g.await("[alice] ! Bank is not ready.");
            g.awaitLog("Forever Bank failed to start");
        }
    }

    @Test
    void launcherWritesTheConfigReusesALivePidAndRestartsADeadOne() throws Exception {
        // A copy of cat: it runs until its stdin closes, and its command ends with the binary's name.
        Path worker = dir.resolve("worker");
        Files.copy(Path.of("/bin/cat"), worker);
        // Files.copy without options need not keep the execute bit, so it is set again.
        worker.toFile().setExecutable(true);
        try (Game g = new Game(dir)) {
            g.write("config/forever-bank.json", "{\"sidecarBinary\": \"" + worker + "\"}").start();
            // Takes the pid digits from the launcher's log line so the test can check the pid file
            // against them and kill that process later.
            long first = Long.parseLong(g.awaitLog("started sidecar for world").replaceAll(".*pid (\\d+).*", "$1"));
            String toml = g.awaitFile("world/forever/sidecar.toml", "[[attest.profiles]]");
            assertTrue(toml.contains("outbox_path = \"" + dir.resolve("world/forever/outbox.jsonl")) && toml.contains("[p2p]"), toml);
            assertEquals(String.valueOf(first), Files.readString(dir.resolve("world/forever/sidecar.pid")));
            // Ends the sidecar from outside, the case the watchdog must notice.
            ProcessHandle.of(first).orElseThrow().destroy();
            // The sprint ends after the watchdog's restart has written the new pid file.
            g.send("tick sprint 600").await("Sprinted 600 ticks");
            g.awaitLog("restarting it (restart #1)");
            // After the restart, the pid file names the new process.
            long second = Long.parseLong(g.awaitFile("world/forever/sidecar.pid", "").trim());
            assertNotEquals(first, second);
            g.stop();
            // A clean stop also ends the sidecar, unlike kill in Game, which leaves it running.
            assertFalse(ProcessHandle.of(second).map(ProcessHandle::isAlive).orElse(false));
        }
        Process live = new ProcessBuilder(dir.resolve("worker").toString()).start();
        try (Game g = new Game(dir)) {
            // The pid file names a live copy of worker started outside any Game, so the launcher
            // must reuse it rather than start another.
            g.write("world/forever/sidecar.pid", String.valueOf(live.pid())).start();
            g.awaitLog("sidecar for this world already running (pid " + live.pid() + ")");
        } finally {
            live.destroy();
        }
    }
}
