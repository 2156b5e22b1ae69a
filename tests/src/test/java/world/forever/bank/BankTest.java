/*
 * Runs a game through Game's text commands and checks the bank's chat replies, inventories, vault
 * contents and the files under world/forever, with every request settled by the worker rules in
 * Sidecar.apply: balances in milli per asset, taint holds, orders and attestation profiles. Each
 * test gets a fresh temp directory. Several tests stop or kill the game, edit its files and start
 * again on the same directory, to check what survives: pending requests answered once, refused or
 * unsent removals owed back, owed items delivered on join. Tests that expect answers build their
 * Game with config(""). Tests built without it only wait for "submitted".
 */
package world.forever.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2-8 and 16-22: the bank's requests, answered by the sidecar replacement. */
class BankTest {
    @TempDir Path dir;

    /** Starts g with alice online and a registered vault barrel at 0 65 0. */
    private static Game bank(Game g) throws Exception {
        g.start().send("join alice", "setblock 0 65 0 minecraft:barrel", "bank vault add 0 65 0");
        // Waiting here matters: a deposit sent before the vault is registered gets "No vault is
        // set up yet", as depositRefusalsMoveNothing shows.
        g.await("Vault container added at 0, 65, 0");
        return g;
    }

    @Test
    void depositsStarsAndItemsAndShowsTheBalance() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("pickup alice minecraft:nether_star 20", "pickup alice minecraft:wheat 10", "as alice bank deposit 20 0");
            // 20 stars reach the worker as dia 20 and are credited as 20 × 1000 = 20000 milli of
            // asset 0. With no taint held, return_dia is 0, so the whole amount is reported.
            g.await("[alice] Deposited 20 star, 0 scrap.");
            g.send("as alice bank deposit item minecraft:wheat 10").await("[alice] Deposited 0 star, 0 scrap, 10 minecraft:wheat.");
            g.send("as alice bank balance").await("[alice] Star 20 | Scrap 0 | FC 0");
            // The items leave the inventory and land in the registered barrel: both stacks show in
            // the block and the inventory is empty.
            g.send("block 0 65 0", "inv alice").await("minecraft:barrel {minecraft:nether_star=20, minecraft:wheat=10}");
            g.await("inv alice: {}");
            g.stop();
        }
        // A renamed stack in the vault is left as it is: plain stars go into a stack of their own.
        Path level = dir.resolve("world/level.json");
        // Adds a name to the 20-star stack in the saved level, so the next deposit meets a stack
        // that is no longer plain.
        Files.writeString(level, Files.readString(level).replace("\"count\":20,", "\"count\":20,\"name\":\"Trophy\","));
        try (Game g = new Game(dir).start()) {
            g.send("join alice", "pickup alice minecraft:nether_star 5", "as alice bank deposit 5 0").await("[alice] Deposited 5 star, 0 scrap.");
            g.stop();
        }
        String barrel = Files.readString(level);
        // Slot 0 keeps the named 20-star stack, and the new 5 stars open slot 2 (slot 1 holds the
        // wheat) instead of merging into the named stack.
        assertTrue(barrel.contains("{\"id\":\"minecraft:nether_star\",\"count\":20,\"name\":\"Trophy\",\"slot\":0}")
            && barrel.contains("{\"id\":\"minecraft:nether_star\",\"count\":5,\"slot\":2}"), barrel);
    }

    @Test
    void depositRefusalsMoveNothing() throws Exception {
        try (Game g = new Game(dir).start()) {
            // Each refusal is checked in turn: zero amounts, a count over the per-command limit,
            // more stars than the player holds (3), and no vault yet. Then a vault is registered
            // and its barrel replaced by stone, so the deposit cannot be placed.
            g.send("join alice", "pickup alice minecraft:nether_star 3", "as alice bank deposit 0 0").await("[alice] Nothing to deposit.");
            g.send("as alice bank deposit 2000 2000").await("[alice] Too many items in one command.");
            g.send("as alice bank deposit 5 0").await("[alice] You do not have that many plain items");
            g.send("as alice bank deposit 3 0").await("[alice] No vault is set up yet. Ask an admin.");
            g.send("setblock 0 65 0 minecraft:barrel", "bank vault add 0 65 0", "setblock 0 65 0 minecraft:stone", "as alice bank deposit 3 0");
            g.await("[alice] The vault is full or unavailable.");
            // After every refusal the 3 stars are still in the inventory.
            g.send("inv alice").await("inv alice: {minecraft:nether_star=3}");
        }
    }

    @Test
    void redeemsFromTheVaultAndWaitsWhileItIsShort() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("op alice", "pickup alice minecraft:nether_star 20", "as alice bank deposit 20 0").await("Deposited 20 star");
            g.send("as alice bank redeem 5 0").await("[alice] Redeemed 5 star, 0 scrap.");
            g.send("inv alice").await("inv alice: {minecraft:nether_star=5}");
            // Balance is 15 star (15000 milli) after redeeming 5. Asking 500000 milli makes
            // Sidecar.debit refuse with its insufficient-balance message.
            g.send("as alice bank redeem 500 0").await("[alice] Redeem failed: insufficient balance");
            // The admin empties the vault by hand: the next redeem waits for a restock.
            g.send("use alice 0 65 0", "click alice 0", "close alice", "as alice bank redeem 4 0");
            g.await("[alice] The vault is short right now. Your 4 star, 0 scrap will arrive when it is restocked.");
            g.send("as alice bank deposit 10 0").await("Deposited 10 star");
            g.send("tick sprint 600").await("[alice] Received 4 star, 0 scrap.");
            g.send("inv alice").await("inv alice: {minecraft:nether_star=14}");
        }
    }

    @Test
    void aRefusedDepositIsOwedBackWhole() throws Exception {
        try (Game g = bank(new Game(dir))) {
            g.send("pickup alice minecraft:nether_star 20");
            // Only "submitted" is awaited: the line stays unanswered in the outbox when the game
            // stops.
            g.send("as alice bank deposit 20 0").await("[alice] Deposit submitted...");
            g.stop();
        }
        // A damaged outbox line: the worker refuses it.
        Path outbox = dir.resolve("world/forever/outbox.jsonl");
        // The first line's prev no longer equals the worker's starting hash of 64 zeros, so its
        // chained check fails. The worker answers ok:false with "outbox hash mismatch", and the
        // mod must log deposit_refused and hand all 20 stars back.
        Files.writeString(outbox, Files.readString(outbox).replaceFirst("\"prev\":\"0{64}\"", "\"prev\":\"" + "1".repeat(64) + "\""));
        try (Game g = new Game(dir).config("").start()) {
            g.send("join alice");
            g.awaitFile("world/forever/bank.wal.jsonl", "deposit_refused");
            g.await("[alice] Received 20 star, 0 scrap.");
        }
    }

    @Test
    void taintByAnAdminReturnsTheTaintedPartOfADeposit() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            // The second player is not op, so the command is refused with "!". Only the op's taint
            // reaches the outbox.
            g.send("join bob", "join carol", "op carol", "as bob bank taint alice star 5 spawned").await("[bob] !");
            g.send("as carol bank taint alice star 5 spawned");
            g.awaitFile("world/forever/outbox.jsonl", "\"reason\":\"spawned\"");
            g.send("pickup alice minecraft:nether_star 20", "as alice bank deposit 20 0");
            // The taint gives the player a hold of 5000 milli star. On deposit 20, the worker
            // returns min(20, 5000 / 1000) = 5, credits (20 − 5) × 1000 = 15000 milli and empties
            // the hold.
            g.await("[alice] Deposited 15 star, 0 scrap. Returning 5 star, 0 scrap (limit or blocked).");
            g.send("inv alice").await("inv alice: {minecraft:nether_star=5}");
        }
    }

    @Test
    void paysInMilliAmounts() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("join bob", "pickup alice minecraft:nether_star 20", "as alice bank deposit 20 0").await("Deposited 20 star");
            // 2.5 star travels as 2500 milli and shows back as 2.5 through the same three-decimal
            // formatting as Sidecar.fmt.
            g.send("as alice bank pay bob star 2.5").await("[alice] Done.");
            g.send("as bob bank balance").await("[bob] Star 2.5 | Scrap 0 | FC 0");
            // A fourth decimal cannot be expressed in milli, so this amount is refused with a "!"
            // message.
            g.send("as alice bank pay bob star 1.2345").await("[alice] ! at most 3 decimal places");
            // The payer holds 0 scrap, so the worker's debit refuses and the mod shows its error
            // after "Failed: ".
            g.send("as alice bank pay bob scrap 1").await("[alice] Failed: ");
        }
    }

    @Test
    void marketOffersFillsAndCancels() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("join bob", "pickup alice minecraft:nether_star 10", "pickup bob minecraft:netherite_scrap 10");
            g.send("as alice bank deposit 10 0", "as bob bank deposit 0 10").await("Deposited 0 star, 10 scrap.");
            // The offer debits 4 star (4000 milli) from the first player. The balances below hold
            // only if the price travels as 2000: the fill of 1 star then costs 1000 × 2000 / 1000
            // = 2000 milli scrap.
            g.send("as alice bank offer star scrap 2 4").await("[alice] Done.");
            g.send("as bob bank orders").await("[bob] #1: 4 star for scrap at 2 each");
            g.send("as bob bank fill 1 1").await("[bob] Done.");
            // 3000 milli remain after the first fill and format as "3".
            g.send("as bob bank fill 1 10").await("[bob] Failed: fill of 10 exceeds the remaining 3");
            g.send("as bob bank cancel 1").await("[bob] Failed: only the owner can cancel order #1");
            g.send("as alice bank cancel 1").await("[alice] Done.");
            // The cancel refunds 3000 milli, so star is 10 − 4 + 3 = 9 and scrap 0 + 2 = 2. The
            // other player has 0 + 1 = 1 star and 10 − 2 = 8 scrap.
            g.send("as alice bank balance").await("[alice] Star 9 | Scrap 2 | FC 0");
            g.send("as bob bank balance").await("[bob] Star 1 | Scrap 8 | FC 0");
            g.send("as bob bank orders").await("[bob] No open orders.");
        }
    }

    @Test
    void linksWithTheHashOfANormalisedCode() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            // Too short to be a code, so it is refused before anything is sent.
            g.send("as alice bank link ab-1").await("[alice] That code doesn't look right.");
            g.send("as alice bank link abc-123").await("[alice] Linked. Your Swapstone app is ready.");
            String outbox = Files.readString(dir.resolve("world/forever/outbox.jsonl"));
            // sha256("ABC123")
            assertTrue(outbox.contains("\"value\":\"e0bebd22819993425814866b62701e2919ea26f1370499c1037b53b9d49c2c8a\""), outbox);
            // Neither the typed form nor the normalised form of the code may appear in the outbox:
            // only its hash is sent.
            assertFalse(outbox.contains("ABC123") || outbox.contains("abc-123"));
        }
    }

    @Test
    void anOldWorkerWithoutTheLinkKindGetsItsOwnMessage() throws Exception {
        // The only forever.link profile lists the kind claim. The link attestation is still
        // refused by the worker's kind check ("unknown variant"), and the mod turns that refusal
        // into its own old-worker message.
        new Game(dir).write("world/forever/attest.toml", "[[attest.profiles]]\nns = \"forever.link\"\nkinds = [\"claim\"]\nmax_value_len = 64\n");
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("as alice bank link ABC123").await("[alice] Link failed: this world runs an old Swapstone worker.");
        }
    }

    @Test
    void aPlayerDeathIsAttested() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("kill alice");
            // The worker keeps each accepted attestation in its ledger, so the death's value shows
            // up in sidecar-ledger.json once it is answered.
            g.awaitFile("world/forever/sidecar-ledger.json", "minecraft:generic_kill");
            assertTrue(Files.readString(dir.resolve("world/forever/outbox.jsonl")).contains("\"kind\":\"death\",\"subject\":\"" + Game.hex("alice")));
        }
    }

    @Test
    void owedItemsAreDeliveredOnJoin() throws Exception {
        try (Game g = bank(new Game(dir))) {
            g.send("pickup alice minecraft:nether_star 20");
            // The redeem is only submitted, and the player leaves before any answer.
            g.send("as alice bank deposit 20 0", "as alice bank redeem 5 0").await("[alice] Redeem submitted...");
            g.send("leave alice");
            g.stop();
        }
        try (Game g = new Game(dir).config("").start()) {
            // After the restart the answer arrives while the player is offline; the WAL records
            // the redeem before the delivery on join.
            g.awaitFile("world/forever/bank.wal.jsonl", "\"why\":\"redeem\"");
            g.send("join alice").await("[alice] Received 5 star, 0 scrap.");
        }
    }

    @Test
    void shipRequestsBecomeRedeemsWithReceipts() throws Exception {
        try (Game g = bank(new Game(dir).config(""))) {
            g.send("pickup alice minecraft:nether_star 20", "as alice bank deposit 20 0").await("Deposited 20 star");
            String me = Game.hex("alice");
            // Three requests: 5 stars for the depositing player, one for an unknown player id, and
            // 500 stars, more than the 20-star balance.
            g.write("world/forever/ship-requests.jsonl", "{\"id\":\"s1\",\"player\":\"" + me + "\",\"item\":\"minecraft:nether_star\",\"count\":5}\n"
                + "{\"id\":\"s2\",\"player\":\"nobody\",\"item\":\"minecraft:nether_star\",\"count\":1}\n"
                + "{\"id\":\"s3\",\"player\":\"" + me + "\",\"item\":\"minecraft:nether_star\",\"count\":500}\n");
            g.send("tick sprint 100");
            String shipped = g.awaitFile("world/forever/shipped.jsonl", "\"id\":\"s1\",\"ok\":true");
            assertTrue(shipped.contains("{\"id\":\"s2\",\"ok\":false,\"error\":\"not a shippable item\"}"), shipped);
            g.awaitFile("world/forever/shipped.jsonl", "{\"id\":\"s3\",\"ok\":false,\"error\":\"insufficient balance");
            // Only s1 took stars from the vault: 20 − 5 = 15.
            g.send("block 0 65 0").await("{minecraft:nether_star=15}");
        }
    }

    @Test
    void theAuditCountsPhysicalAndInFlightItems() throws Exception {
        try (Game g = bank(new Game(dir))) {
            g.send("pickup alice minecraft:nether_star 20");
            g.send("as alice bank deposit 20 0").await("Deposit submitted");
            g.send("tick sprint 600");
            // The deposit is never answered here, so the 20 stars sit in the barrel but count as
            // in flight, not as credited items.
            String audit = g.awaitFile("world/forever/audit.json", "\"physical_dia\":20");
            assertTrue(audit.contains("\"dia_items\":0") && audit.contains("\"in_flight_dia\":20")
                && audit.contains("\"items_physical\":{\"minecraft:nether_star\":20}"), audit);
        }
    }

    @Test
    void afterACrashPendingRequestsAreAnsweredOnceAndUnsentRemovalsOwedBack() throws Exception {
        try (Game g = bank(new Game(dir))) {
            g.send("pickup alice minecraft:nether_star 20");
            g.send("as alice bank deposit 20 0").await("Deposit submitted");
            g.kill();
        }
        Path outbox = dir.resolve("world/forever/outbox.jsonl");
        // Appends a torn line with no newline. The worker leaves a partial last line unread, and
        // the mod must cut it.
        Files.writeString(outbox, Files.readString(outbox) + "{\"n\":2,\"prev\":\"ab");
        // A removal the WAL records but that was never sent, for the player's offline-mode name
        // UUID. The mod must owe those 3 stars back.
        new Game(dir).write("world/forever/bank.wal.jsonl", Files.readString(dir.resolve("world/forever/bank.wal.jsonl"))
            + "{\"t\":\"removed\",\"tx\":\"lost-1\",\"uuid\":\"" + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes()) + "\",\"dia\":3,\"nsc\":0}\n");
        for (int run = 0; run < 2; run++) {
            try (Game g = new Game(dir).config("").start()) {
                g.send("join alice");
                // The 3 stars are expected on the first restart only. Both runs must still show
                // the 20 deposited, so the pending deposit was credited once.
                if (run == 0) g.await("[alice] Received 3 star, 0 scrap.");
                g.send("as alice bank balance").await("[alice] Star 20 | Scrap 0 | FC 0");
                g.kill();
            }
        }
        // The torn tail was cut: every line is whole.
        assertTrue(Files.readAllLines(outbox).stream().allMatch(l -> l.startsWith("{\"n\":") && l.endsWith("}")));
        // Exactly one result line for n = 1 across two restarts: the worker skips lines with n ≤
        // lastN, and repairResults adds a line only when the last one is missing.
        assertEquals(1, Files.readAllLines(dir.resolve("world/forever/results.jsonl")).stream().filter(l -> l.startsWith("{\"n\":1,")).count());
    }

    @Test
    void devnetScenarioConsumesItsRequests() throws Exception {
        // Two profiles, so that the scenario's death, wither_kill and bootstrap_grant attestations
        // pass the worker's namespace and kind checks.
        new Game(dir).write("world/forever/attest.toml", "[[attest.profiles]]\nns = \"forever.core\"\nkinds = [\"death\", \"wither_kill\"]\nmax_value_len = 64\n\n"
                + "[[attest.profiles]]\nns = \"forever.devnet\"\nkinds = [\"bootstrap_grant\"]\nmax_value_len = 64\n")
            .write("world/forever/link.request", "ABC123\n").write("world/forever/scenario.request", "");
        try (Game g = new Game(dir).config("\"devnetScenario\": true").start()) {
            g.awaitLog("devnet scenario: fake miner linked with a code");
            g.awaitLog("devnet scenario: vault barrel registered at 0, 65, 0");
            g.send("tick sprint 200");
            g.awaitLog("devnet scenario: done");
            g.write("world/forever/redeem.request", "miner minecraft:wheat 10").send("tick sprint 20");
            g.awaitLog("devnet scenario: fake miner redeems 10 minecraft:wheat");
            String ledger = g.awaitFile("world/forever/sidecar-ledger.json", "wither_kill");
            // The ledger must hold the wither kill, a value naming minecraft:lava and the
            // bootstrap grant, all accepted by the worker.
            assertTrue(ledger.contains("minecraft:lava") && ledger.contains("bootstrap_grant"), ledger);
            // The later redeem.request must end as a 10-wheat redeem in the WAL.
            g.awaitFile("world/forever/bank.wal.jsonl", "\"why\":\"redeem\",\"item\":\"minecraft:wheat\",\"count\":10");
        }
    }
}
