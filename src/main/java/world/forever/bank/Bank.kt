package world.forever.bank

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Item
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

/**
 * Matches exactly 32 lowercase hex digits, the length of a UUID written without dashes.
 */
private val SHIP_PLAYER = Regex("^[0-9a-f]{32}$")

/** The queued bank client: requests go to the outbox, custody facts to the WAL,
 *  and results come back through onResult. */
class Bank(
    private val server: MinecraftServer,
    private val cfg: Config,
) {
    private val outbox = Outbox(cfg.resolve(cfg.outboxPath))
    private val wal = Wal(cfg.resolve(cfg.walPath))
    private val book = BankBook()
    private var tickCount = 0
    /**
     * This set lives in memory only, so after a restart each short or unknown tx is reported
     * again.
     */
    private val shortNotified = HashSet<String>() // owed tx ids already reported (short vault or unknown item)
    private val sp: SpBridge? = if (!server.isDedicatedServer) SpBridge(server, cfg.hubUrl) else null

    // crash-safe redeem ends (read from disk at boot)
    private val shipDone = HashSet<String>()
    private val shippedIds = HashSet<String>()

    init {
        recover()
        loadShips()
        // The instance is published only after recovery and ship loading, so current() never
        // returns a half-built bank.
        INSTANCE = this
    }

    /** Replays the outbox and WAL into the book and owes back whatever was left unsent. */
    private fun recover() {
        val pending = book.recover(
            Outbox.readAll(cfg.resolve(cfg.outboxPath)),
            wal.readAll()
        )
        // Every request replay finds unsent is owed back to its player.
        for (r in pending) addOwed(r.tx, r.uuid, r.dia, r.nsc, "unsent_after_crash", r.item, r.count)
        ForeverBank.LOG.info(
            "bank recovered: {} sent tx, {} owed, {} resolved",
            book.sentBody.size, book.owed.size, book.resolved.size
        )
    }

    // ── per-tick servicing ───────────────────────────────────────────

    fun tick(sv: MinecraftServer) {
        // Ticks from any other server instance are ignored.
        if (sv != server) return
        tickCount++
        sp?.tick()
        // At 20 ticks per second, 100 ticks is 5 s. Ship files are polled only when there is no
        // bridge, which matches loadShips.
        if (sp == null && tickCount % 100 == 0) ships() // every 5s
        if (tickCount % 600 == 0) housekeeping() // every 30s: owed deliveries + audit
    }

    /** Integrated server closing its world: drop the current instance so no
     *  reference into the closed server lingers. */
    fun close() {
        // The check keeps a newer instance from being cleared by an older one closing.
        if (INSTANCE === this) INSTANCE = null
    }

    // ── gating the command layer asks for ────────────────────────────

    fun blocked(p: ServerPlayer): Boolean {
        if (p.isCreative) return true
        // A player with no entry counts as unblocked.
        return (book.blockedUntil[p.uuid] ?: 0L) > System.currentTimeMillis()
    }

    fun blockFor(u: UUID, untilMs: Long) {
        book.blockedUntil[u] = untilMs
        val r = Wal.rec("block", null)
        r.addProperty("uuid", u.toString())
        r.addProperty("until", untilMs)
        try { wal.append(r) } catch (e: IOException) { ForeverBank.LOG.error("wal block failed", e) }
    }

    // ── queued commands ──────────────────────────────────────────────

    private fun intent(type: String, p: ServerPlayer?): JsonObject {
        val o = JsonObject()
        o.addProperty("type", type)
        if (p != null) o.addProperty("player", BankBook.hex(p.uuid))
        return o
    }

    private fun send(p: ServerPlayer, body: JsonObject) {
        val tx = UUID.randomUUID().toString()
        body.addProperty("tx", tx)
        try {
            // book.sent runs only after the append succeeds, keyed by the outbox sequence n that
            // results echo back.
            val n = outbox.append(body)
            book.sent(n, tx, body)
        } catch (e: IOException) {
            tell(p, "Bank is unavailable (outbox write failed).")
            ForeverBank.LOG.error("outbox", e)
        }
    }

    private fun tell(p: ServerPlayer, msg: String) = p.sendSystemMessage(Component.literal(msg))

    private fun tell(u: UUID?, msg: String) {
        if (u == null) return
        server.playerList.getPlayer(u)?.let { tell(it, msg) }
    }

    /** Vault-backed deposit: the items move from the player into the vault, one
     *  WAL record authorises the hub credit, and the outbox line carries the
     *  request. A failure before the WAL record returns the items. */
    fun deposit(p: ServerPlayer, dia: Int, nsc: Int, item: Item? = null, count: Int = 0) {
        // Slot items go through the star and scrap amounts only.
        if (item != null && isSlot(item)) { tell(p, "Use the star and scrap amounts for those."); return }
        val lots = lots(dia, nsc, item, count)
        if (lots.isEmpty()) { tell(p, "Nothing to deposit."); return }
        // Star, scrap and item are counted together: 40 star, 30 scrap and 10 items make 80
        // against the limit.
        if (lots.values.sum() > cfg.maxDepositItemsPerCommand) {
            tell(p, "Too many items in one command."); return
        }

        // A linked bridge takes the deposit itself and returns before the creative, cooldown and
        // vault checks below.
        sp?.let { if (it.linked()) { it.deposit(p, lots); return } }

        if (blocked(p)) { tell(p, "Deposits are blocked for you (creative mode or cooldown)."); return }
        // Every lot is checked before anything is removed, so the usual path never starts a
        // removal it cannot finish.
        if (lots.any { (x, n) -> Vault.count(p, x) < n }) {
            tell(p, "You do not have that many plain items (named, enchanted, damaged or filled items are not accepted)."); return
        }

        val vs = VaultStore.of(server)
        if (vs.size() == 0) { tell(p, "No vault is set up yet. Ask an admin."); return }
        if (!vs.hasRoom(lots)) {
            tell(p, "The vault is full or unavailable. Try a smaller deposit or ask an admin."); return
        }

        // Take the items from the player; on any failure give back what was taken.
        val taken = ArrayList<Pair<Item, Int>>()
        for ((x, n) in lots) {
            // A removal that fails partway gives back only the lots already taken; the failing lot
            // is not in `taken`.
            if (!Vault.remove(p, x, n)) {
                taken.forEach { (t, k) -> Vault.give(p, t, k) }
                tell(p, "Could not take ${Vault.id(x)}."); return
            }
            taken.add(x to n)
        }
        val ins = lots.mapValues { vs.insert(it.key, it.value) }
        // Map equality compares each item's inserted count, so any partial insert rolls back. The
        // vault gives back exactly what it took, and the player gets the full lots.
        if (ins != lots) {
            ins.forEach { (x, n) -> vs.take(x, n) }
            lots.forEach { (x, n) -> Vault.give(p, x, n) }
            tell(p, "The vault could not take the items; they were returned."); return
        }

        // The same tx ties the WAL "removed" record to the outbox line, so recovery can pair them.
        val tx = UUID.randomUUID().toString()
        val w = Wal.rec("removed", tx)
        w.addProperty("uuid", p.uuid.toString())
        amounts(w, dia, nsc, item, count)
        try {
            wal.append(w)
        } catch (e: IOException) {
            // WAL write failed: undo the vault insert and return the items
            lots.forEach { (x, n) -> vs.take(x, n); Vault.give(p, x, n) }
            tell(p, "Bank is unavailable."); return
        }
        // Save players and world before the hub can answer.
        server.playerList.saveAll()
        server.saveEverything(true, false, false)

        val b = intent("deposit", p)
        amounts(b, dia, nsc, item, count)
        b.addProperty("tx", tx)
        try {
            val n = outbox.append(b)
            book.sent(n, tx, b)
            tell(p, "Deposit submitted...")
        } catch (e: IOException) {
            // The request never reached the outbox: owe the items back.
            ForeverBank.LOG.error("outbox", e)
            tell(p, "Bank is unavailable; your items will be returned.")
            addOwed(tx, p.uuid, dia, nsc, "outbox_failed", item?.let(Vault::id), count)
            book.resolved.add(tx) // no result will come for this tx
        }
    }

    /** Queue a bank-to-inventory withdrawal for the player acting now. */
    fun redeem(p: ServerPlayer, dia: Int, nsc: Int, item: Item? = null, count: Int = 0) {
        if (item != null && isSlot(item)) { tell(p, "Use the star and scrap amounts for those."); return }
        if (lots(dia, nsc, item, count).isEmpty()) { tell(p, "Nothing to redeem."); return }
        sp?.let { if (it.linked()) { tell(p, "In a linked world, use the Swapstone app: tap Send to my world."); return } }
        val b = intent("redeem", p)
        amounts(b, dia, nsc, item, count)
        send(p, b)
        tell(p, "Redeem submitted...")
    }

    /** Slot items have their own stored amounts; generic item bookkeeping must never see them. */
    private fun isSlot(item: Item) = item == Vault.item(Amounts.DIA) || item == Vault.item(Amounts.NSC)

    /** Star and scrap as first-class lots riding the generic item machinery. */
    private fun lots(dia: Int, nsc: Int, item: Item?, count: Int): LinkedHashMap<Item, Int> {
        val m = LinkedHashMap<Item, Int>()
        // Non-positive amounts are dropped. The map keeps the order star, scrap, item, and that
        // order is also the order of removal.
        if (dia > 0) m[Vault.item(Amounts.DIA)] = dia
        if (nsc > 0) m[Vault.item(Amounts.NSC)] = nsc
        if (item != null && count > 0) m[item] = count
        return m
    }

    /** Writes the amount fields of a request or record. */
    private fun amounts(o: JsonObject, dia: Int, nsc: Int, item: Item?, count: Int) {
        o.addProperty("dia", dia)
        o.addProperty("nsc", nsc)
        // Item fields are written only for a positive count, which is why readers default a
        // missing count to 0.
        if (item != null && count > 0) {
            o.addProperty("item", Vault.id(item))
            o.addProperty("count", count)
        }
    }

    fun pay(from: ServerPlayer, to: ServerPlayer, asset: Int, milli: Long) {
        val b = intent("pay", null)
        b.addProperty("from", BankBook.hex(from.uuid))
        b.addProperty("to", BankBook.hex(to.uuid))
        b.addProperty("asset", asset)
        b.addProperty("milli", milli)
        send(from, b)
        tell(from, "Payment submitted...")
    }

    fun offer(p: ServerPlayer, give: Int, want: Int, priceMilli: Long, milli: Long) {
        val b = intent("offer", p)
        b.addProperty("give", give)
        b.addProperty("want", want)
        b.addProperty("price", priceMilli)
        b.addProperty("milli", milli)
        send(p, b)
        tell(p, "Offer submitted...")
    }

    fun fill(p: ServerPlayer, orderId: Long, milli: Long) {
        val b = intent("fill", p)
        b.addProperty("order_id", orderId)
        b.addProperty("milli", milli)
        send(p, b)
        tell(p, "Fill submitted...")
    }

    fun cancel(p: ServerPlayer, orderId: Long) {
        val b = intent("cancel", p)
        b.addProperty("order_id", orderId)
        send(p, b)
        tell(p, "Cancel submitted...")
    }

    fun balance(p: ServerPlayer) = send(p, intent("balance", p))

    /** Asks for the open orders; the reply goes to the asker. */
    fun orders(p: ServerPlayer) {
        val b = intent("orders", null)
        b.addProperty("asker", BankBook.hex(p.uuid))
        send(p, b)
    }

    /** Server-initiated hold against a player: queue the taint op with an
     *  explicit target, since there is no acting player. Fire-and-forget. */
    fun taint(target: UUID, asset: Int, milli: Long, reason: String) {
        val b = JsonObject()
        b.addProperty("type", "taint")
        b.addProperty("player", BankBook.hex(target))
        b.addProperty("asset", asset)
        b.addProperty("milli", milli)
        b.addProperty("reason", reason)
        val tx = UUID.randomUUID().toString()
        b.addProperty("tx", tx)
        try { book.sent(outbox.append(b), tx, b) } catch (e: IOException) {
            ForeverBank.LOG.error("taint outbox write failed", e)
        }
    }

    // ── linking ──────────────────────────────────────────────────────

    /** Links the player to a Swapstone account with a code copied from the app.
     *  The code is normalised first; a malformed one is refused locally. */
    fun link(p: ServerPlayer, code: String) {
        val c = AccountLink.normalise(code)
        if (c == null) {
            tell(p, "That code doesn't look right. Copy it from the Swapstone app.")
            return
        }
        sp?.let { it.link(p, c); return }
        // The fact carries the world's current game time.
        send(p, AccountLink.fact(p.uuid, c, p.level().gameTime))
        tell(p, "Linking… check the Swapstone app in a few seconds.")
    }

    /** Submit a pre-built attestation and mirror it to the singleplayer bridge, if any. */
    fun attest(body: JsonObject) {
        val tx = UUID.randomUUID().toString()
        body.addProperty("tx", tx)
        try { book.sent(outbox.append(body), tx, body) } catch (e: IOException) {
            ForeverBank.LOG.error("attest outbox write failed", e)
        }
        // The bridge gets the attestation whether or not the outbox write succeeded.
        sp?.fact(body)
    }

    // ── results, delivered on the server thread ──────────────────────

    fun onResult(r: JsonObject) {
        // Results may arrive on another thread, so the book, vault and players are touched only on
        // the server thread.
        server.execute { handleResult(r) }
    }

    private fun handleResult(r: JsonObject) {
        // A result whose sequence number has no pending entry is ignored.
        val (tx, body) = book.pending(r.get("n").asLong) ?: return
        val type = body.get("type").asString
        // Targets are tried in order: player, then asker (orders), then from (pay). Bodies with
        // none of these leave u null and tell no one.
        val target = listOf("player", "asker", "from").firstOrNull { body.has(it) }
        val u = target?.let { UUID.fromString(BankBook.dashed(body.get(it).asString)) }
        val ok = r.get("ok").asBoolean
        val res = (if (ok) r.get("result")?.takeIf { it.isJsonObject }?.asJsonObject else null)
            ?: JsonObject()
        val err = if (!ok && r.has("error")) r.get("error").asString else ""

        // The tx is closed before any branch runs, so the early returns below still resolve it.
        mark("resolved", tx)

        // Attestations are not tied to a visible action except the link, whose
        // outcome the player is waiting on.
        if (type == "attest") {
            if (body.get("ns").asString == "forever.link") {
                val su = UUID.fromString(BankBook.dashed(body.get("subject").asString))
                tell(su, if (ok) "Linked. Your Swapstone app is ready."
                    else if (err.contains("unknown variant"))
                        "Link failed: this world runs an old Swapstone worker. Ask the server owner to update it."
                    else "Link failed: $err")
            } else if (!ok) {
                ForeverBank.LOG.warn("attest ${body.get("ns").asString}/${body.get("kind").asString} refused: $err")
            }
            return
        }

        if (type == "orders") {
            if (ok && r.get("result")?.isJsonArray == true) showOrders(u, r.getAsJsonArray("result"))
            return
        }

        if (type == "redeem") {
            if (u == null) return
            if (ok) {
                val d = body.get("dia").asInt
                val s = body.get("nsc").asInt
                val item = body.get("item")?.asString
                val cnt = body.get("count")?.asInt ?: 0
                val ship = body.get("ship")?.asString
                if (ship != null) {
                    // a ship redeem went through: owe it to the ship and try to send it out
                    addOwed(tx, u, d, s, "ship", item, cnt, ship)
                    // The vault is tried right away, and housekeeping retries every 30 s.
                    shipOut()
                } else {
                    addOwed(tx, u, d, s, "redeem", item, cnt)
                    tell(u, "Redeemed $d star, $s scrap" + (if (item != null && cnt > 0) ", $cnt $item." else "."))
                }
            } else {
                // a failed ship redeem closes the ship request with the error
                val ship = body.get("ship")?.asString
                if (ship != null) { shipped(ship, ok = false, err = err); return }
                tell(u, "Redeem failed: $err")
            }
            return
        }

        if (type == "balance") {
            if (Terminal.onBalance(server, u, res)) return // the terminal shows it instead of chat
            // Balances arrive in milli units and are formatted for display.
            if (ok) tell(u, "Star ${Amounts.fmt(res.get("dia_milli").asLong)} | Scrap ${Amounts.fmt(res.get("nsc_milli").asLong)} | FC ${Amounts.fmt(res.get("fc_milli").asLong)}")
            else tell(u, "Balance unavailable: $err")
            return
        }

        // Taint results tell no one: there is no acting player.
        if (type == "taint") return

        if (type == "deposit") {
            if (u == null) return
            val d = body.get("dia").asInt
            val s = body.get("nsc").asInt
            val item = body.get("item")?.asString
            val cnt = body.get("count")?.asInt ?: 0
            val extra = if (item != null && cnt > 0) ", $cnt $item" else ""
            if (ok) {
                // Example: a deposit of 64 star and 10 scrap with return_dia 14 reports 50 star
                // deposited and owes 14 star back. The item is never part of a return.
                val rd = if (res.has("return_dia")) res.get("return_dia").asInt else 0
                val rn = if (res.has("return_nsc")) res.get("return_nsc").asInt else 0
                // the part the hub did not credit is owed back under the same tx
                tell(u, "Deposited ${d - rd} star, ${s - rn} scrap$extra." +
                    if (rd + rn > 0) " Returning $rd star, $rn scrap (limit or blocked)." else "")
                if (rd + rn > 0) addOwed(tx, u, rd, rn, "deposit_return")
            } else {
                // Explain the failure, then owe the items back.
                tell(u, "Deposit refused: $err. Returning your items.")
                // A refusal owes back everything, including the item.
                addOwed(tx, u, d, s, "deposit_refused", item, cnt)
            }
            return
        }

        tell(u, if (ok) "Done." else "Failed: $err")
    }

    private fun showOrders(to: UUID?, a: JsonArray) {
        to ?: return
        if (a.isEmpty) { tell(to, "No open orders."); return }
        for (e in a) {
            val o = e.asJsonObject
            tell(
                to,
                "#${o.get("id").asString}: ${Amounts.fmt(o.get("remaining_milli").asLong)} " +
                    "${Amounts.assetName(o.get("give").asInt)} for ${Amounts.assetName(o.get("want").asInt)} " +
                    "at ${Amounts.fmt(o.get("price").asLong)} each"
            )
        }
    }

    // ── redeem owed records, delivery and crash-safe redeem ends ─────

    private fun addOwed(tx: String, u: UUID, dia: Int, nsc: Int, why: String, item: String? = null, count: Int = 0, ship: String? = null) {
        // A negative count becomes 0 here, and the item is then left out of the record.
        val cnt = if (item != null) count.coerceAtLeast(0) else 0 // malformed counts clamp, the rest of the record lives
        // Records with nothing to give are dropped, and a tx already owed is never owed twice.
        // That matters because deposit returns and refusals reuse the deposit's own tx.
        if (dia + nsc + cnt <= 0 || book.owed.containsKey(tx)) return
        val r = Wal.rec("owed", tx)
        r.addProperty("uuid", u.toString())
        r.addProperty("dia", dia)
        r.addProperty("nsc", nsc)
        r.addProperty("why", why)
        if (item != null && cnt > 0) {
            r.addProperty("item", item)
            r.addProperty("count", cnt)
        }
        if (ship != null) r.addProperty("ship", ship)
        // The WAL record comes first. If it fails, the record never enters the book either, so
        // memory never holds an owed record the disk lacks.
        try { wal.append(r) } catch (e: IOException) {
            ForeverBank.LOG.error("wal owed failed", e); return
        }
        book.owed[tx] = r
        deliver(u)
    }

    /** Hand over every owed record for this player that the vault can now
     *  cover whole: WAL record first, then the vault gives the items. */
    fun deliver(u: UUID) {
        val p = server.playerList.getPlayer(u) ?: return // offline: the owed records wait
        val it = book.owed.entries.iterator()
        while (it.hasNext()) {
            val (tx, r) = it.next()
            // Ship records belong to shipOut; handing them to the player would empty the ship
            // request.
            if (r.get("uuid").asString != u.toString() || r.has("ship")) continue // ship records go out through shipOut
            val d = r.get("dia").asInt
            val s = r.get("nsc").asInt
            val item = r.get("item")?.asString
            val c = r.get("count")?.asInt ?: 0
            val x = item?.let(Vault::byId)
            // An unknown item id is logged once and left owed rather than delivered without its
            // item.
            if (item != null && c > 0 && x == null) {
                if (shortNotified.add(tx)) ForeverBank.LOG.error("owed tx $tx names unknown item $item")
                continue
            }
            val vs = VaultStore.of(server)
            // The record is delivered only if the vault covers all of it: star, scrap and item
            // together. Otherwise it waits whole, and the player is told once per tx.
            if (vs.count(Vault.item(Amounts.DIA)) < d || vs.count(Vault.item(Amounts.NSC)) < s || (x != null && vs.count(x) < c)) {
                if (shortNotified.add(tx)) {
                    val what = "$d star, $s scrap" + (if (x != null && c > 0) ", $c $item" else "")
                    tell(p, "The vault is short right now. Your $what will arrive when it is restocked.")
                    ForeverBank.LOG.warn("vault short for owed tx $tx: need $what")
                }
                continue
            }
            try { wal.append(Wal.rec("delivered", tx)) } catch (e: IOException) {
                ForeverBank.LOG.error("wal delivered failed", e); continue
            }
            // The owed entry leaves the book only after the "delivered" record is on disk, so a
            // failed append keeps it for the next pass, and a crash after the record cannot hand
            // the same tx out twice.
            it.remove()
            val gd = vs.take(Vault.item(Amounts.DIA), d)
            val gs = vs.take(Vault.item(Amounts.NSC), s)
            val gx = if (x != null) vs.take(x, c) else 0
            // take() may return less than asked. The shortfall is only logged, and the player
            // receives exactly what was taken.
            if (gd != d || gs != s || (x != null && gx != c))
                ForeverBank.LOG.error("vault gave $gd star, $gs scrap, $gx $item but $d, $s, $c were owed")
            Vault.give(p, Amounts.DIA, gd)
            Vault.give(p, Amounts.NSC, gs)
            if (x != null) Vault.give(p, x, gx)
            tell(p, "Received $gd star, $gs scrap" + (if (x != null && gx > 0) ", $gx $item." else "."))
        }
    }

    // ── ship requests ────────────────────────────────────────────────
    // ship-requests.jsonl holds {id,player,item,count} lines. Each id is
    // recorded in ship-done.txt before its redeem is queued, and
    // shipped.jsonl gets one line per outcome.

    private fun shipFile(n: String): Path = VaultStore.dir(server).resolve(n)

    private fun loadShips() {
        if (sp != null) return // singleplayer bridge mode handles no ship files
        try {
            val done = shipFile("ship-done.txt")
            if (Files.exists(done)) Files.readAllLines(done).forEach { if (it.isNotBlank()) shipDone.add(it.trim()) }
        } catch (e: IOException) { ForeverBank.LOG.error("ship-done.txt unreadable", e) }
        try {
            val sh = shipFile("shipped.jsonl")
            if (Files.exists(sh)) for (l in Files.readAllLines(sh)) try {
                // Unparseable lines are skipped silently.
                shippedIds.add(JsonParser.parseString(l).asJsonObject.get("id").asString)
            } catch (e: Exception) {}
        } catch (e: IOException) { ForeverBank.LOG.error("shipped.jsonl unreadable", e) }
    }

    private fun appendLine(n: String, line: String) {
        val f = shipFile(n)
        Files.createDirectories(f.parent)
        FileChannel.open(f, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND).use { ch ->
            ch.write(ByteBuffer.wrap((line + "\n").toByteArray()))
            // Each line is forced to disk before the call returns, so the caller records the id
            // only once it is durable.
            ch.force(true)
        }
    }

    /** The ship request's closing receipt: one fsynced line per outcome. */
    private fun shipped(id: String, ok: Boolean, err: String = "") {
        // This makes receipts idempotent: one line per id, even when a retry calls this again.
        if (id in shippedIds) return
        val o = JsonObject()
        o.addProperty("id", id)
        o.addProperty("ok", ok)
        if (!ok) o.addProperty("error", err)
        try { appendLine("shipped.jsonl", o.toString()); shippedIds.add(id) }
        catch (e: IOException) { ForeverBank.LOG.error("shipped.jsonl write failed", e); throw e }
    }

    private fun ships() {
        val f = shipFile("ship-requests.jsonl")
        if (!Files.exists(f)) return
        val lines = try { Files.readAllLines(f) } catch (e: IOException) { return }
        for (l in lines) {
            val r = try { JsonParser.parseString(l).asJsonObject } catch (e: Exception) { continue }
            val id = r.get("id")?.asString ?: continue
            if (id in shipDone) continue
            // The id is made durable in ship-done.txt before its redeem is queued, so a crash can
            // never queue one request twice. A write failure ends the whole pass, and the line is
            // read again in 5 s.
            try { appendLine("ship-done.txt", id); shipDone.add(id) }
            catch (e: IOException) { ForeverBank.LOG.error("ship-done write failed", e); return }

            // The id is already marked done here, so a line lacking player or item is skipped for
            // good with no receipt.
            val player = r.get("player")?.asString ?: continue
            val item = r.get("item")?.asString ?: continue
            val n = r.get("count")?.asInt ?: 0
            val x = Vault.byId(item)
            // A ship is capped by the same per-command limit as a deposit. An unknown item, a bad
            // count or a player that fails SHIP_PLAYER closes the request with a refusal receipt.
            if (x == null || n <= 0 || n > cfg.maxDepositItemsPerCommand || !SHIP_PLAYER.matches(player)) {
                try { shipped(id, false, "not a shippable item") } catch (e: IOException) {}
                continue
            }
            val b = JsonObject()
            b.addProperty("type", "redeem")
            b.addProperty("player", player)
            when (x) {
                // Slot items must travel in dia/nsc. Sending them as a generic item would break
                // isSlot's rule.
                Vault.item(Amounts.DIA) -> amounts(b, n, 0, null, 0) // slot ids map to the scalar wire fields
                Vault.item(Amounts.NSC) -> amounts(b, 0, n, null, 0)
                else -> amounts(b, 0, 0, x, n)
            }
            b.addProperty("ship", id)
            val tx = UUID.randomUUID().toString()
            b.addProperty("tx", tx)
            try { book.sent(outbox.append(b), tx, b) }
            catch (e: IOException) { ForeverBank.LOG.error("ship outbox write failed", e) }
        }
    }

    /** Final leg of a ship redeem: once the vault holds the items, write the receipt and take them. */
    private fun shipOut() {
        val vs = VaultStore.of(server)
        val it = book.owed.entries.iterator()
        while (it.hasNext()) {
            val (tx, r) = it.next()
            val ship = r.get("ship")?.asString ?: continue
            val d = r.get("dia").asInt
            val s = r.get("nsc").asInt
            val item = r.get("item")?.asString
            val c = r.get("count")?.asInt ?: 0
            val x = item?.let(Vault::byId)
            if (vs.count(Vault.item(Amounts.DIA)) < d || vs.count(Vault.item(Amounts.NSC)) < s || (x != null && vs.count(x) < c)) {
                if (shortNotified.add(tx)) ForeverBank.LOG.warn("vault short for ship $ship: need $d star, $s scrap, $c $item")
                continue
            }
            // The ship receipt is written before the "delivered" record. If the receipt fails, the
            // entry stays owed and is retried. If the WAL append then fails, the retry skips the
            // second receipt because shipped() ignores ids already in shippedIds.
            try { shipped(ship, ok = true) } catch (e: IOException) { continue }
            try { wal.append(Wal.rec("delivered", tx)) } catch (e: IOException) {
                ForeverBank.LOG.error("wal delivered failed", e); continue
            }
            it.remove()
            val gd = vs.take(Vault.item(Amounts.DIA), d)
            val gs = vs.take(Vault.item(Amounts.NSC), s)
            val gx = if (x != null) vs.take(x, c) else 0
            if (gd != d || gs != s || (x != null && gx != c))
                ForeverBank.LOG.error("ship $ship: vault gave $gd star, $gs scrap, $gx $item of $d, $s, $c")
        }
    }

    // ── periodic ─────────────────────────────────────────────────────

    /** Retries ship and owed deliveries and rewrites the vault audit. */
    private fun housekeeping() {
        shipOut()
        // Each player is visited once, however many owed records they hold.
        book.owed.values.filter { !it.has("ship") }.map { UUID.fromString(it.get("uuid").asString) }.toSet().forEach(::deliver)
        writeAudit()
        SidecarLauncher.ensureRunning()
    }

    /** Written for outside observers; the bank itself never reads it. */
    private fun writeAudit() {
        val vs = VaultStore.of(server)
        if (vs.size() == 0) return // no vault claimed: no meaningful audit
        val sc = vs.scan()
        val inFlight = book.inFlight()
        val o = JsonObject()
        // Example: 500 star physical with 120 in flight gives 380. The value never goes below 0.
        o.addProperty("dia_items", maxOf(0, sc.dia - inFlight[0]))
        o.addProperty("nsc_items", maxOf(0, sc.nsc - inFlight[1]))
        // Seconds, not milliseconds.
        o.addProperty("ts", System.currentTimeMillis() / 1000)
        o.addProperty("physical_dia", sc.dia)
        o.addProperty("physical_nsc", sc.nsc)
        o.addProperty("in_flight_dia", inFlight[0])
        o.addProperty("in_flight_nsc", inFlight[1])
        o.addProperty("vaults", sc.vaults)
        o.addProperty("missing", sc.missing)
        val pi = JsonObject()
        for ((k, v) in vs.totals()) pi.addProperty(k, v.toInt())
        val fi = JsonObject()
        // Items with zero in flight are left out.
        for ((k, v) in book.inFlightItems()) if (v.toInt() != 0) fi.addProperty(k, v.toInt())
        o.add("items_physical", pi)
        o.add("items_in_flight", fi)
        try {
            val f = VaultStore.dir(server).resolve("audit.json")
            // The file is written under a temp name and then moved into place atomically, so
            // readers see the old audit or the new one, never a partial file.
            val t = f.resolveSibling("audit.json.tmp")
            Files.writeString(t, o.toString())
            Files.move(t, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) { ForeverBank.LOG.error("audit write failed", e) }
    }

    private fun mark(type: String, tx: String) {
        book.resolved.add(tx)
        try { wal.append(Wal.rec(type, tx)) } catch (e: IOException) { ForeverBank.LOG.error("wal $type failed", e) }
    }

    companion object {
        @Volatile private var INSTANCE: Bank? = null
        @JvmStatic fun current(): Bank? = INSTANCE
    }
}
