/*
 * Connects a world to a Swapstone hub over HTTP. It links the world to an account, moves player
 * items into the hub as deposits, reports death and wither-kill facts, and pulls deliveries back
 * into the linked player's inventory. Every hub call goes through call on the shared async client,
 * and each result moves back onto the server thread with server.execute before it touches st,
 * inventories or players. st is both the in-memory state and what save writes, so pending deposits
 * and facts outlive a restart, and tick resends them every 200 ticks.
 */
package world.forever.bank

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Item
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture

/** The world side of Swapstone trading. HTTP goes through java.net.http and its
 *  results are handled back on the server thread, so nothing in the game loop
 *  waits on the hub.
 *
 *  State (swapstone.json): {token, uuid, name, pending:{id:{uuid,items}},
 *  facts:{id:{...}}, delivered:[id]}. */
class SpBridge(private val server: MinecraftServer, private val hubUrl: String) {
    private val file: Path = VaultStore.dir(server).resolve("swapstone.json")
    /**
     * Loaded once, when the bridge is built; the pending, facts and delivered sections are added
     * later by their getters if missing.
     */
    private var st: JsonObject = load()
    /**
     * Counts the calls to tick made while linked; only every 200th call does any work.
     */
    private var tickCount = 0
    /**
     * Set just before the deliveries request and cleared when its result is handled, so a slow
     * answer never overlaps a second deliveries poll.
     */
    @Volatile private var busy = false

    /**
     * A missing or unreadable file, or one that is not a JSON object, gives an empty state, which
     * reads as unlinked.
     */
    private fun load(): JsonObject = try {
        JsonParser.parseString(Files.readString(file)).asJsonObject
    } catch (_: Exception) {
        JsonObject()
    }

    /**
     * Writes a sibling temp file and then renames it over swapstone.json atomically, so a crash
     * mid-write leaves the old file whole; errors go to the caller, which decides whether to roll
     * back.
     */
    private fun save() {
        Files.createDirectories(file.parent)
        val t = file.resolveSibling("swapstone.json.tmp")
        Files.writeString(t, st.toString())
        Files.move(t, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Each getter adds an empty section to st when it is absent, so callers can change the
     * returned object and have save write it.
     */
    private fun pending() = st.getAsJsonObject("pending") ?: JsonObject().also { st.add("pending", it) }
    private fun facts() = st.getAsJsonObject("facts") ?: JsonObject().also { st.add("facts", it) }
    private fun delivered() = st.getAsJsonArray("delivered") ?: JsonArray().also { st.add("delivered", it) }
    /**
     * Being linked means only that a token is stored; link writes uuid and name alongside it.
     */
    private fun token(): String? = st.get("token")?.asString
    fun linked(): Boolean = token() != null

    private fun tell(p: ServerPlayer, msg: String) = p.sendSystemMessage(Component.literal(msg))
    /**
     * A message to an offline player is dropped.
     */
    private fun tell(u: UUID, msg: String) = server.playerList.getPlayer(u)?.let { tell(it, msg) }

    private fun call(method: String, path: String, body: JsonObject?): CompletableFuture<Pair<Int, JsonObject>> {
        val b = HttpRequest.newBuilder(URI.create(hubUrl.trimEnd('/') + path))
            .timeout(Duration.ofSeconds(15))
            .header("content-type", "application/json")
        // The bearer header goes out only once a token is stored, so on a fresh world the
        // challenge and link calls are sent without it.
        token()?.let { b.header("authorization", "Bearer $it") }
        if (body != null) b.method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
        else b.GET()
        return http.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply { r ->
            val j = try { JsonParser.parseString(r.body()).asJsonObject } catch (_: Exception) { JsonObject() }
            r.statusCode() to j
        }
    }

    /**
     * Prefers the hub's "error" string and uses the fallback only when that string is absent.
     */
    private fun err(j: JsonObject, fallback: String) = j.get("error")?.asString ?: fallback

    /** Pair this world with a Swapstone account. The Mojang join is done by the
     *  [joiner]; only the world's owner may link. */
    fun link(p: ServerPlayer, code: String) {
        // Read once, so the whole chain uses the same joiner even if the static field changes
        // meanwhile.
        val j0 = joiner
        if (j0 == null) {
            tell(p, "Linking needs the Minecraft client (it can't run on this server).")
            return
        }
        tell(p, "Linking… checking your Minecraft account with Mojang.")
        // Linking takes two requests. The challenge returns a serverId, the joiner joins with it
        // and reports who joined, and only then is the link request sent with the same code and
        // serverId. A throw inside thenCompose, including one for a non-200 challenge, arrives as
        // e in whenComplete.
        call("POST", "/api/sp/challenge", JsonObject().also { it.addProperty("code", code) })
            .thenCompose { (s, j) ->
                if (s != 200) throw IllegalStateException(err(j, "the Swapstone hub said no ($s)"))
                val serverId = j.get("serverId").asString
                val (uuid, name) = j0(serverId)
                // Compares the UUID the joiner reports with the caller's UUID, so only the player
                // whose account did the join can link the world.
                if (uuid != p.uuid) throw IllegalStateException("only the world's owner can link it")
                call(
                    "POST", "/api/sp/link",
                    JsonObject().also {
                        it.addProperty("code", code)
                        it.addProperty("name", name)
                        it.addProperty("serverId", serverId)
                    },
                )
            }
            .whenComplete { r, e ->
                server.execute {
                    // On failure the log gets only the root exception's class name, while the
                    // player gets explain's wording.
                    if (e != null) {
                        ForeverBank.LOG.warn("swapstone link failed ({})", rootOf(e).javaClass.simpleName)
                        tell(p, "Link failed: " + explain(e))
                        return@execute
                    }
                    val (s, body) = r!!
                    if (s != 200) {
                        tell(p, "Link failed: " + err(body, "the hub said no ($s)"))
                        return@execute
                    }
                    // The hub's token, uuid and name become the linked state; uuid is later
                    // matched against fact subjects and delivery recipients.
                    st.addProperty("token", body.get("token").asString)
                    st.addProperty("uuid", body.get("uuid").asString)
                    st.addProperty("name", body.get("name").asString)
                    try {
                        save()
                    } catch (x: Exception) {
                        ForeverBank.LOG.error("swapstone.json write failed", x)
                        tell(p, "Linked, but this world could not save the link. Try again.")
                        return@execute
                    }
                    tell(p, "Linked! This world now trades with Swapstone. " +
                        "Deposits here count as \"from my world\".")
                }
            }
    }

    /**
     * Follows causes down to the deepest throwable and stops at a self-cause, so a wrapper from
     * the futures unwraps to the error beneath it.
     */
    private fun rootOf(e: Throwable): Throwable {
        var t = e
        while (t.cause != null && t.cause !== t) t = t.cause!!
        return t
    }

    /** Turns a failure into a message the player can act on. */
    private fun explain(e: Throwable): String {
        val r = rootOf(e)
        // A refused connection is a ConnectException whose own cause is a ClosedChannelException.
        val chain = generateSequence(e) { t -> t.cause?.takeIf { it !== t } }
        return when {
            chain.any { it is ConnectException || it is HttpConnectTimeoutException ||
                it is UnresolvedAddressException } ->
                "can't reach the Swapstone hub at $hubUrl. Is it running? " +
                    "(set hubUrl in config/forever-bank.json)"
            r is HttpTimeoutException ->
                "the Swapstone hub at $hubUrl didn't answer in time."
            // Login failures are recognised by the package of the root exception's class.
            r.javaClass.name.startsWith("com.mojang.authlib") ->
                "Mojang didn't accept your login (${r.javaClass.simpleName}). Restart the " +
                    "launcher and sign in again; offline accounts can't link."
            else -> r.message ?: r.javaClass.simpleName
        }
    }

    /** Take exact items NOW, record the intent, reply "sending" immediately, then
     *  flush to the hub off-thread. A refused flush refunds ON THE SERVER THREAD. */
    fun deposit(p: ServerPlayer, lots: Map<Item, Int>) {
        // An empty map or any non-positive count is rejected before anything is taken.
        if (lots.values.any { it <= 0 } || lots.isEmpty()) {
            tell(p, "Nothing to deposit.")
            return
        }
        // Every lot is checked before any is removed, so a shortfall in one lot takes nothing at
        // all.
        for ((item, n) in lots) {
            if (Vault.count(p, item) < n) {
                tell(p, "You do not have that many plain items (named, enchanted, " +
                    "damaged or filled items are not accepted).")
                return
            }
        }
        // Records what has been removed so far, so that if one removal fails the earlier lots are
        // given back before returning.
        val taken = mutableMapOf<Item, Int>()
        for ((item, n) in lots) {
            if (!Vault.remove(p, item, n)) {
                for ((t, k) in taken) Vault.give(p, t, k)
                tell(p, "Could not take ${Vault.id(item)}.")
                return
            }
            taken[item] = n
        }
        // The random id travels to the hub with the deposit and keys the pending record, so every
        // resend of this deposit carries the same id.
        val id = UUID.randomUUID().toString()
        val arr = JsonArray()
        for ((item, n) in lots) {
            arr.add(JsonObject().also {
                it.addProperty("item", Vault.id(item))
                it.addProperty("count", n)
            })
        }
        // The intent is recorded and saved before any request, so a crash after the items are
        // taken still leaves a record for tick to resend.
        pending().add(id, JsonObject().also {
            it.addProperty("uuid", p.uuid.toString())
            it.add("items", arr)
        })
        // If the record cannot be written, it is dropped and every lot is returned, leaving the
        // player as before.
        try { save() } catch (e: Exception) {
            pending().remove(id)
            for ((item, n) in lots) Vault.give(p, item, n)
            tell(p, "Could not save the deposit; your items are back.")
            return
        }
        // Player data is saved as well, so the saved inventories match the saved pending record.
        server.playerList.saveAll()
        tell(p, "Sending to Swapstone…")
        flushDeposit(id)
    }

    private fun flushDeposit(id: String) {
        // Returns quietly once the id has been settled and removed.
        val rec = pending().getAsJsonObject(id) ?: return
        call(
            "POST", "/api/sp/deposit",
            JsonObject().also {
                it.addProperty("id", id)
                it.add("items", rec.getAsJsonArray("items"))
            },
        ).whenComplete { r, e ->
            server.execute {
                // Outcomes, for example: an exception, 429 or 503 keeps the record for the next
                // tick; 200 removes it and announces; 400 with the player online removes it and
                // refunds; 400 with the player offline waits.
                val u = UUID.fromString(rec.get("uuid").asString)
                // A definite answer (< 500, not 429) settles the deposit; any other
                // failure keeps the id pending so it is sent again later.
                if (e != null || r == null || r.first == 429 || r.first >= 500) return@execute
                // A refusal while the player is offline keeps the id pending, so a later retry
                // refunds them once they are back.
                if (r.first != 200 && server.playerList.getPlayer(u) == null) return@execute
                // Any definite answer ends the pending record. 200 announces the deposit, and
                // anything else refunds it. Only the answer that removes the record acts, so a
                // deposit resent while in flight is announced or refunded once.
                pending().remove(id) ?: return@execute
                if (r.first == 200) {
                    save()
                    val what = rec.getAsJsonArray("items").joinToString(", ") {
                        "${it.asJsonObject.get("count").asInt} " +
                            it.asJsonObject.get("item").asString.substringAfter(':').replace('_', ' ')
                    }
                    tell(u, "In Swapstone: $what (from your world).")
                } else {
                    save()
                    val p = server.playerList.getPlayer(u)
                    for (x in rec.getAsJsonArray("items")) {
                        val o = x.asJsonObject
                        // An item id that no longer resolves is skipped and not refunded.
                        val item = Vault.byId(o.get("item").asString) ?: continue
                        p?.let { Vault.give(it, item, o.get("count").asInt) }
                    }
                    p?.let { tell(it, "Swapstone refused the deposit: " +
                        err(r.second, "error ${r.first}") + ". Your items are back.") }
                }
            }
        }
    }

    /** Queue death and wither-kill facts for the hub, but only when the subject is
     *  THIS world's linked player. */
    fun fact(body: JsonObject) {
        // A fact is queued only when the world is linked, the namespace is forever.core, the kind
        // is death or wither_kill, and the subject is the linked player.
        if (!linked()) return
        if (body.get("ns")?.asString != "forever.core") return
        val kind = body.get("kind")?.asString ?: return
        if (kind != "death" && kind != "wither_kill") return
        // The stored uuid is lowercased and its hyphens dropped before the comparison, so "AB-12"
        // becomes "ab12" and the subject must come in that form.
        val me = st.get("uuid")?.asString?.replace("-", "")?.lowercase() ?: return
        if (body.get("subject")?.asString != me) return
        val id = UUID.randomUUID().toString()
        facts().add(id, JsonObject().also {
            it.addProperty("kind", kind)
            it.addProperty("value", body.get("value").asString)
            it.addProperty("tick", body.get("tick").asLong)
        })
        // Caps the queue at 100 by dropping the first key each time; Gson's JsonObject keeps
        // insertion order, so the oldest facts go first.
        while (facts().size() > 100) facts().remove(facts().keySet().first())
        // If the save fails the fact is not sent now, but it stays in memory, where tick still
        // retries it.
        try { save() } catch (_: Exception) { return }
        flushFact(id)
    }

    private fun flushFact(id: String) {
        val rec = facts().getAsJsonObject(id) ?: return
        val body = JsonObject().also {
            it.addProperty("id", id)
            for ((k, v) in rec.entrySet()) it.add(k, v)
        }
        call("POST", "/api/sp/fact", body).whenComplete { r, e ->
            server.execute {
                // Uses the same settling rule as deposits: any answer below 500 other than 429
                // drops the fact, accepted or not.
                if (e == null && r != null && r.first != 429 && r.first < 500) {
                    facts().remove(id)
                    try { save() } catch (_: Exception) {}
                }
            }
        }
    }

    /** Every 200 ticks: retry pending deposits/facts and collect deliveries. */
    fun tick() {
        // For example, when tickCount goes from 199 to 200 the call runs; the calls that bring it
        // to 201 through 399 return early.
        if (!linked()) return
        tickCount++
        if (tickCount % 200 != 0 || busy) return
        // The keys are copied into lists first, so the loops never walk the live key sets.
        for (id in pending().keySet().toList()) flushDeposit(id)
        for (id in facts().keySet().toList()) flushFact(id)

        busy = true
        call("GET", "/api/sp/deliveries", null).whenComplete { r, e ->
            server.execute {
                busy = false
                if (e != null || r == null || r.first != 200) return@execute
                // Deliveries are credited only while the linked player is online; otherwise the
                // whole batch waits for a later poll.
                val me = st.get("uuid")?.asString ?: return@execute
                val p = server.playerList.players.firstOrNull {
                    it.uuid.toString().equals(me, ignoreCase = true) } ?: return@execute
                val done = delivered()
                val ack = JsonArray()
                for (x in r.second.getAsJsonArray("deliveries") ?: JsonArray()) {
                    val d = x.asJsonObject
                    val id = d.get("id").asString
                    // An id that was already delivered is acknowledged again without any credit,
                    // which covers an ack that was lost.
                    if (done.any { it.asString == id }) { ack.add(id); continue }
                    val item = Vault.byId(d.get("item").asString) ?: continue
                    val n = d.get("count").asInt
                    if (n <= 0 || n > 2304) continue     // impossible count: never credit, never ack
                    // The id is recorded and saved before the items are given, so a crash cannot
                    // credit the same delivery twice; if the save fails, the id is popped and the
                    // delivery left unacked for a later poll.
                    done.add(id)
                    // Keeps only the newest 500 delivered ids.
                    while (done.size() > 500) done.remove(0)
                    try { save() } catch (_: Exception) { done.remove(done.size() - 1); continue }
                    Vault.give(p, item, n)
                    tell(p, "From Swapstone: $n " + d.get("item").asString.substringAfter(':')
                        .replace('_', ' ') + ".")
                    ack.add(id)
                }
                // The ack's result is not checked; any id it fails to settle comes back and is
                // matched against the delivered list.
                if (ack.size() > 0) call("POST", "/api/sp/ack", JsonObject().also { it.add("ids", ack) })
            }
        }
    }

    companion object {
        /**
         * One client with an 8-second connect timeout serves every bridge; call adds a 15-second
         * timeout to each request.
         */
        private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()

        /** Maps a serverId to the (uuid, name) of the account that joined it;
         *  null when nothing has set it, and then linking is refused. */
        @JvmStatic @Volatile var joiner: ((String) -> Pair<UUID, String>)? = null
    }
}
