package world.forever.bank

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.TreeMap
import java.util.UUID

/**
 * The chat server's bank books: which outbox lines carry an open envelope,
 * what is in flight, and the owed ledger. Pure state machine.
 *
 * WAL records: {t:"resolved", tx} {t:"owed", tx, uuid, dia, nsc}
 * {t:"delivered", tx} {t:"removed", tx, uuid, dia, nsc, item?, count?}
 * {t:"block", uuid, until}
 */
class BankBook {

    /** A removed record whose tx was neither open, owed nor delivered:
     * its terms are to be given back, items included.
     */
    data class Refund(val tx: String, val uuid: UUID, val dia: Int, val nsc: Int,
                      val item: String? = null, val count: Int = 0)

    val nToTx = HashMap<Long, String>()         // outbox line n → tx
    val sentBody = HashMap<String, JsonObject>()// tx → sent envelope body
    val resolved = HashSet<String>()
    val owed = LinkedHashMap<String, JsonObject>() // tx → owed record (insertion = age)
    val blockedUntil = HashMap<UUID, Long>()

    /** Rebuild the books from the surviving outbox lines ({n, body}) and the
     * WAL. Returns the removed records whose tx is neither open, owed nor
     * delivered; each of them is marked resolved. */
    fun recover(outboxLines: List<JsonObject>, walRecords: List<JsonObject>): List<Refund> {
        for (r in outboxLines) {
            val body = r["body"].asJsonObject
            if (!body.has("tx")) continue
            // Lines whose body has no tx are skipped and never reach the books.
            sent(r["n"].asLong, body["tx"].asString, body)
        }
        val removed = LinkedHashSet<String>()
        val delivered = HashSet<String>()
        val removedRec = HashMap<String, JsonObject>()
        /**
         * Later records win: a repeated owed or block record replaces the earlier one, and a
         * repeated removed record keeps its last terms.
         */
        for (rec in walRecords) when (rec["t"].asString) {
            "resolved" -> resolved.add(rec["tx"].asString)
            "owed" -> owed[rec["tx"].asString] = rec
            "delivered" -> delivered.add(rec["tx"].asString)
            "removed" -> { val tx = rec["tx"].asString; removed.add(tx); removedRec[tx] = rec }
            "block" -> blockedUntil[UUID.fromString(rec["uuid"].asString)] = rec["until"].asLong
        }
        // A delivered tx is no longer owed.
        delivered.forEach { owed.remove(it) }
        // Removed txs that are still open, owed or delivered are not refunded.
        val refunds = ArrayList<Refund>()
        /**
         * Refunds follow the order in which each tx first appears as removed.
         */
        for (tx in removed) {
            if (tx in sentBody || tx in owed || tx in delivered) continue
            val rec = removedRec.getValue(tx)
            refunds.add(Refund(tx, UUID.fromString(rec["uuid"].asString),
                rec["dia"].asInt, rec["nsc"].asInt, rec["item"]?.asString, rec["count"]?.asInt ?: 0))
            // Marking the tx resolved means a second recovery over the same WAL still returns it
            // as a refund, because resolved is not checked here.
            resolved.add(tx)
        }
        return refunds
    }

    /** Records the envelope sent on outbox line n. */
    fun sent(n: Long, tx: String, body: JsonObject) {
        nToTx[n] = tx
        sentBody[tx] = body
    }

    /**
     * The open envelope behind outbox line n, or null when the line is
     * unknown or its tx is already resolved.
     */
    fun pending(n: Long): Pair<String, JsonObject>? {
        val tx = nToTx[n] ?: return null
        // A resolved tx hides its line even though nToTx still maps it.
        if (tx in resolved) return null
        val body = sentBody[tx] ?: return null
        return tx to body
    }

    /** Unresolved deposits plus owed records, as {dia, nsc}.
     */
    fun inFlight(): IntArray {
        var dia = 0; var nsc = 0
        for ((tx, b) in sentBody) {
            // Only unresolved deposits count; every body reaching here must have a type.
            if (tx in resolved || b["type"].asString != "deposit") continue
            dia += b["dia"].asInt; nsc += b["nsc"].asInt
        }
        // Owed records count regardless of their type and are never filtered by resolved.
        for (rec in owed.values) { dia += rec["dia"].asInt; nsc += rec["nsc"].asInt }
        return intArrayOf(dia, nsc)
    }

    /**
     * In-flight items per id: unresolved deposits plus owed records, with
     * the currency counted under its item ids.
     */
    fun inFlightItems(): Map<String, Int> {
        val out = TreeMap<String, Int>()
        for ((tx, b) in sentBody) {
            if (tx in resolved || b["type"].asString != "deposit") continue
            inFlightItemsAdd(out, b)
        }
        for (rec in owed.values) inFlightItemsAdd(out, rec)
        return out
    }

    private fun inFlightItemsAdd(out: TreeMap<String, Int>, b: JsonObject) {
        // Currency is counted under its item ids.
        out.merge("minecraft:nether_star", b["dia"]?.asInt ?: 0, Int::plus)
        out.merge("minecraft:netherite_scrap", b["nsc"]?.asInt ?: 0, Int::plus)
        // A missing or JSON-null item adds only the currency; a missing count adds 0 under the
        // item.
        val item = b["item"]?.takeUnless { it.isJsonNull }?.asString ?: return
        out.merge(item, b["count"]?.asInt ?: 0, Int::plus)
    }

    companion object {
        fun hex(u: UUID): String = u.toString().replace("-", "")

        /**
         * Expects at least 32 hex digits; the last group takes all remaining digits, and input
         * that doesn't match is returned unchanged.
         */
        fun dashed(h: String): String =
            h.replaceFirst(UUID_HEX, "$1-$2-$3-$4-$5")

        private val UUID_HEX =
            Regex("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)")
    }
}
