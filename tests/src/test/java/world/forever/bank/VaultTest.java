/*
 * Exercises the vault and terminal features. vault starts a server where op alice has registered a
 * barrel at 0 65 0 as vault storage. The tests check registration rules and chunk forcing, and
 * that non-admins are refused when they break, open, attack or place a hopper beside the vault.
 * They also cover explosion and mob protection, and barrels turned into bank-menu terminals by a
 * sneak-use. The last test checks the taint written when a player leaves creative holding stars.
 */
package world.forever.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 to 13 and 15: terminals, vault commands, the vault guard, explosions, mobs, the creative guard. */
class VaultTest {
    @TempDir Path dir;

    /** Starts a server where the op alice has registered the barrel at 0 65 0. */
    private Game vault(Game g) throws Exception {
        // alice is made op before the add, since vault commands are admin-only, as bob's refusal
        // below shows.
        g.start().send("join alice", "op alice", "setblock 0 65 0 minecraft:barrel", "as alice bank vault add 0 65 0");
        g.await("[alice] Vault container added at 0, 65, 0. Registered: 1");
        return g;
    }

    @Test
    void vaultCommandsRegisterForceTheChunkAndRefuseHoppersAndNonAdmins() throws Exception {
        try (Game g = vault(new Game(dir))) {
            g.send("as alice bank vault add 0 65 0");
            g.await("[alice] ! Already registered.");
            g.send("as alice bank vault status");
            // An empty vault reports 0 star and 0 scrap, with room for 64 of each.
            g.await("[alice] 1 container(s), 0 missing, holding 0 star and 0 scrap. Room for 64+64: true");
            g.send("join bob", "as bob bank vault list");
            // Only the refusal prefix is awaited, so any refusal message satisfies it.
            g.await("[bob] !");
            // A hopper below the barrel at 3 65 0 blocks its registration.
            g.send("setblock 3 65 0 minecraft:barrel", "setblock 3 64 0 minecraft:hopper", "as alice bank vault add 3 65 0");
            g.await("[alice] ! A hopper, dropper or dispenser is next to that container. Remove it first.");
            // x = 16 lies in chunk 1, so this add forces a second chunk, which the removal below
            // releases.
            g.send("setblock 16 65 0 minecraft:barrel", "as alice bank vault add 16 65 0", "as alice bank vault list");
            g.await("[alice] Vault containers (2): [0, 65, 0] [16, 65, 0]");
            g.send("as alice bank vault remove 16 65 0");
            g.await("[alice] Removed 16, 65, 0.");
            g.stop();
            assertFalse(g.saw("[bob] Vault containers"));
            // After the removal, only the first block remains in vault.json.
            assertEquals("{\"v\":1,\"blocks\":[[0,65,0]]}", Files.readString(dir.resolve("world/forever/vault.json")));
            // Chunk (0, 0) stays forced; chunk (1, 0) was released with its container.
            String level = Files.readString(dir.resolve("world/level.json"));
            assertTrue(level.contains("\"forced\":[0]"), level);
        }
    }

    @Test
    void nonAdminsCannotBreakOpenAttackOrHopperTheVault() throws Exception {
        try (Game g = vault(new Game(dir))) {
            g.send("join bob", "break bob 0 65 0");
            g.await("[bob] break refused at 0, 65, 0");
            g.send("use bob 0 65 0");
            g.await("[bob] The bank vault is locked. Use /bank deposit and /bank redeem.");
            g.send("attack bob 0 65 0");
            g.await("[bob] attack: FAIL");
            g.send("pickup bob minecraft:hopper 1", "use bob 1 64 0");
            g.await("[bob] You can't place a hopper or dropper next to the bank vault.");
            g.send("block 1 65 0");
            // Air at 1 65 0 confirms no hopper landed beside the vault.
            g.await("block 1, 65, 0: minecraft:air");
            g.send("use alice 0 65 0");
            g.await("[alice] opened minecraft:barrel");
            assertFalse(g.saw("[bob] opened"));
        }
    }

    @Test
    void explosionsSpareVaultBlocks() throws Exception {
        try (Game g = vault(new Game(dir))) {
            // A radius-2 blast at 1 65 0 reaches the vault barrel and the block under it; only the
            // block below, which is not in the vault, is destroyed.
            g.send("explode 1 65 0 2", "block 0 65 0", "block 0 64 0");
            g.await("explosion broke");
            g.await("block 0, 65, 0: minecraft:barrel");
            g.await("block 0, 64, 0: minecraft:air");
            g.awaitLog("explosion spared 1 vault block(s)");
        }
    }

    @Test
    void mobsCannotBreakVaultBlocks() throws Exception {
        try (Game g = vault(new Game(dir))) {
            // The second mobbreak, away from the vault, is the control showing that mobs can break
            // other blocks.
            g.send("mobbreak 0 65 0", "block 0 65 0", "mobbreak 5 64 5", "block 5 64 5");
            g.await("zombie breaks 0, 65, 0: false");
            g.await("block 0, 65, 0: minecraft:barrel");
            g.await("zombie breaks 5, 64, 5: true");
            g.await("block 5, 64, 5: minecraft:air");
        }
    }

    @Test
    void terminalsAreMadeOpenedUsedAndForgotten() throws Exception {
        // config("") writes the bank config with sidecarBinary before vault starts the host.
        try (Game g = vault(new Game(dir).config(""))) {
            // carol puts her stars (inventory slot 1 = menu slot 55) into the barrel at 7 65 7.
            g.send("join carol", "pickup carol minecraft:diamond 1", "pickup carol minecraft:nether_star 5", "setblock 7 65 7 minecraft:barrel",
                "use carol 7 65 7", "click carol 55", "click carol 0", "close carol", "use carol 7 65 7 sneak");
            // The barrel at 7 65 7 still holds carol's stars, and only an empty barrel can become
            // a terminal.
            g.await("[carol] Empty the barrel first.");
            // The first 5 stars stayed in the other barrel, so carol picks up 5 more for the
            // deposit.
            g.send("pickup carol minecraft:nether_star 5", "setblock 5 65 5 minecraft:barrel", "use carol 5 65 5 sneak");
            g.await("[carol] This barrel is now a bank terminal.");
            assertTrue(g.awaitFile("world/forever/terminals.json", "[5,65,5]").endsWith("\"blocks\":[[5,65,5]]}"));
            g.send("use carol 5 65 5");
            g.await("[carol] opened Forever Bank");
            g.await("[carol] menu 8: 1 minecraft:paper \"Balance: 0 star, 0 scrap, 0 FC\"");
            g.send("click carol 55", "click carol 9");
            g.await("[carol] Deposit submitted...");
            g.await("[carol] Deposited 5 star, 0 scrap.");
            g.await("[carol] menu 8: 1 minecraft:paper \"Balance: 5 star, 0 scrap, 0 FC\"");
            g.send("block 0 65 0");
            // Deposited stars end up in the registered vault barrel, not in the terminal.
            g.await("block 0, 65, 0: minecraft:barrel {minecraft:nether_star=5}");
            // Menu slot 0 redeems one star: balance goes from 5 to 4, and carol's inventory star
            // count from 0 to 1.
            g.send("click carol 0");
            g.await("[carol] Redeemed 1 star, 0 scrap.");
            g.send("inv carol", "close carol", "as carol bank open");
            g.await("inv carol: {minecraft:diamond=1, minecraft:nether_star=1}");
            g.await("[carol] opened Forever Bank");
            g.await("[carol] menu 8: 1 minecraft:paper \"Balance: 4 star, 0 scrap, 0 FC\"");
            g.send("close carol", "break carol 5 65 5");
            g.await("[carol] broke minecraft:barrel at 5, 65, 5");
            // Breaking the terminal drops it from terminals.json, so a new barrel placed there
            // opens as an ordinary barrel.
            g.awaitFile("world/forever/terminals.json", "\"blocks\":[]");
            g.send("setblock 5 65 5 minecraft:barrel", "use carol 5 65 5");
            g.await("[carol] opened minecraft:barrel");
        }
    }

    @Test
    void leavingCreativeTaintsHeldStarsAndBlocksDeposits() throws Exception {
        try (Game g = new Game(dir)) {
            // The sprints let each game-mode change take effect before the next step.
            g.start().send("join alice", "pickup alice minecraft:nether_star 5", "gamemode creative alice", "tick sprint 20");
            g.await("[console] Sprinted 20 ticks");
            g.send("gamemode survival alice", "tick sprint 20");
            g.await("[console] Sprinted 20 ticks");
            g.send("as alice bank deposit 3 0");
            g.await("[alice] Deposits are blocked for you (creative mode or cooldown).");
            String outbox = g.awaitFile("world/forever/outbox.jsonl", "left_creative");
            // Leaving creative taints all 5 held stars, recorded as 5000 milli with reason
            // left_creative, and blocks deposits.
            assertTrue(outbox.contains("{\"type\":\"taint\",\"player\":\"" + Game.hex("alice") + "\",\"asset\":0,\"milli\":5000,\"reason\":\"left_creative\""), outbox);
        }
    }
}
