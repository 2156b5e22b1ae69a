package world.forever.bank

import kotlin.jvm.JvmStatic
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

/** Blocks item-spawning commands for players who are not vault admins. */
object CommandGate {
  /** Starts strict. */
  @Volatile @JvmField var policy: Policy = Policy.strict()

  /**
   * True when the command must be cancelled: a spawn command run by a non-admin player
   * while the policy allows no spawn commands.
   */
  @JvmStatic
  fun blocks(src: CommandSourceStack?, command: String): Boolean {
    // Any nonzero spawnCommands policy allows all spawn commands, and non-spawn commands always
    // pass.
    if (policy.spawnCommands != 0 || !Policy.isSpawnCommand(command)) return false
    // Null sources and non-player sources such as the console are never blocked.
    if (src == null) return false
    val p = src.entity as? ServerPlayer ?: return false
    // Admins bypass the gate. The failure message is sent only when the command is actually
    // blocked.
    if (VaultGuard.admin(p)) return false
    src.sendFailure(Component.literal("This market blocks item-spawning commands."))
    return true
  }
}
