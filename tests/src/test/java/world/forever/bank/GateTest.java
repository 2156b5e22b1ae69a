/*
 * Checks the command gate. A non-admin player's give, even wrapped in execute, is refused, while a
 * console give goes through and writes exactly one taint record for the stars. Items gained by
 * pickup add no taint. An op bypasses the gate, and a policy file placed before a second run lets
 * a plain player's give through.
 */
package world.forever.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the command gate and the command taint. */
class GateTest {
    @TempDir Path dir;

    @Test
    void playersCannotSpawnItemsAndConsoleSpawnedItemsAreTainted() throws Exception {
        try (Game g = new Game(dir)) {
            g.start().send("join bob", "as bob give bob minecraft:nether_star 5", "inv bob");
            g.await("[bob] ! This market blocks item-spawning commands.");
            g.await("inv bob: {}");
            g.send("give bob minecraft:nether_star 5", "inv bob");
            g.await("[bob] Spawned-in items (5 star, 0 scrap) are marked as tainted; deposits are checked against them first.");
            g.await("inv bob: {minecraft:nether_star=5}");
            // Expected record prefix: asset 0 with milli 5000, the 5 stars counted at 1000 each.
            String taint = "{\"type\":\"taint\",\"player\":\"" + Game.hex("bob") + "\",\"asset\":0,\"milli\":5000,";
            assertTrue(g.awaitFile("world/forever/outbox.jsonl", taint).contains(taint));
            // Items that arrive through no command are not tainted.
            g.send("pickup bob minecraft:netherite_scrap 2", "say done", "inv bob");
            g.await("inv bob: {minecraft:nether_star=5, minecraft:netherite_scrap=2}");
            g.stop();
            String outbox = Files.readString(dir.resolve("world/forever/outbox.jsonl"));
            // Splitting on the marker with limit -1 yields one piece more than there are matches,
            // so 1 means exactly one taint record and the scrap pickup added none.
            assertEquals(1, outbox.split("\"type\":\"taint\"", -1).length - 1, outbox);
            assertFalse(g.saw("2 scrap) are marked"));
        }
    }

    @Test
    void theGateSeesExecuteIgnoresOtherWordsLetsAdminsAndALenientPolicyThrough() throws Exception {
        try (Game g = new Game(dir)) {
            g.start().send("join bob", "as bob say give");
            // "give" used as a chat word must not trip the gate.
            g.await("[bob] [bob] give");
            assertFalse(g.saw("This market blocks"));
            g.send("as bob execute as bob run give bob minecraft:nether_star 1");
            g.await("[bob] ! This market blocks item-spawning commands.");
            g.send("op bob", "as bob give bob minecraft:nether_star 1");
            g.await("[bob] Gave 1 [minecraft:nether_star] to bob");
            g.stop();
        }
        byte[] policy = ByteBuffer.allocate(24).putShort((short) 1).put((byte) 1).put((byte) 0)
            .putInt(60).putInt(0).putInt(2304).putInt(64).putInt(64).array();
        // Written into the world directory the first run left behind, so the second run loads it
        // at start; its log line must end with spawnCommands=1.
        Files.write(dir.resolve("world/forever/policy.bin"), policy);
        try (Game g = new Game(dir)) {
            g.start().send("join carol", "as carol give carol minecraft:nether_star 2");
            g.await("[carol] Gave 2 [minecraft:nether_star] to carol");
            assertTrue(g.awaitLog("Policy loaded: hash").endsWith("spawnCommands=1"));
        }
    }
}
