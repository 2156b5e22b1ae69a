/*
 * before and after must bracket a single dispatch on the same thread. before snapshots each online
 * player's star and scrap counts into a thread-local. after clears that snapshot and taints only
 * the positive gains.
 */
package world.forever.bank

import java.util.HashMap
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component

/**
 * Taints the star and scrap that players gain while a non-bank command runs, by diffing
 * their counts before and after the dispatch. The reason names the command's root and its source.
 */
object CommandTaint {
  private class Pending(val counts: Map<UUID, IntArray>, val actor: String)
  private val pending = ThreadLocal<Pending?>()
  private var logged = false

  private fun root(command: String): String {
    val s = (if (command.startsWith("/")) command.substring(1) else command)
    val i = s.indexOf(' ')
    return (if (i < 0) s else s.substring(0, i)).lowercase()
  }

  @JvmStatic
  fun before(src: CommandSourceStack, command: String) {
    // Clears any snapshot left by a before that had no matching after.
    pending.remove()
    val server = src.server
    // Without a bank, or for bank commands, no snapshot is stored, so after does nothing.
    if (Bank.current() == null || root(command) == "bank") return
    val m = HashMap<UUID, IntArray>()
    for (p in server.playerList.players) m[p.uuid] = intArrayOf(Vault.count(p, Amounts.DIA), Vault.count(p, Amounts.NSC))
    pending.set(Pending(m, src.textName))
    if (!logged) { logged = true; ForeverBank.LOG.info("command taint hook active") }
  }

  @JvmStatic
  fun after(src: CommandSourceStack, command: String) {
    val pend = pending.get()
    pending.remove()
    val bank = Bank.current() ?: return
    val server = src.server
    // Players who joined during the command have no snapshot and are skipped below.
    if (pend == null) return
    val reason = "command:" + root(command) + " by " + pend.actor
    for (p in server.playerList.players) {
      val b = pend.counts[p.uuid] ?: continue
      // Creative players are never tainted.
      if (p.isCreative()) continue
      val d = Vault.count(p, Amounts.DIA) - b[0]
      val n = Vault.count(p, Amounts.NSC) - b[1]
      // Whole item counts become milli units, so 3 stars are recorded as 3000. Losses are ignored.
      if (d > 0) bank.taint(p.uuid, Amounts.DIA, d * 1000L, reason)
      if (n > 0) bank.taint(p.uuid, Amounts.NSC, n * 1000L, reason)
      if (d > 0 || n > 0)
        p.sendSystemMessage(Component.literal(
          "Spawned-in items (${maxOf(d, 0)} star, ${maxOf(n, 0)} scrap) are marked as tainted; deposits are checked against them first."))
    }
  }
}
