/*
 * Builds the /bank command tree. The open subcommand is for any player and hands off to Terminal.
 * The permission-gated vault subcommands let admins add, remove, list and inspect containers kept
 * in VaultStore. Adding a container force-loads its chunk, and removing the last registered
 * container in a chunk releases it, so add and remove have to stay paired for chunk loading to
 * stay consistent.
 */
package world.forever.bank

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.context.CommandContext
import me.lucko.fabric.api.permissions.v0.Permissions
import net.minecraft.commands.CommandBuildContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.commands.arguments.coordinates.BlockPosArgument
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.server.permissions.PermissionLevel
import net.minecraft.world.Container
import net.minecraft.world.level.block.Blocks

object VaultCommands {

    /**
     * Both registrations use the bank literal, and Brigadier merges them into one node. As a
     * result, open needs no permission, while every vault subcommand falls under the requires
     * check.
     */
    fun register(d: CommandDispatcher<CommandSourceStack>, ctx: CommandBuildContext, env: Commands.CommandSelection) {
        d.register(Commands.literal("bank")
            .then(Commands.literal("open").executes { Terminal.open(it.source.playerOrException); 1 }))
        d.register(Commands.literal("bank")
            .then(Commands.literal("vault")
                .requires(Permissions.require("forever.vault.admin", PermissionLevel.OWNERS))
                .then(Commands.literal("add")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes { add(it) }))
                .then(Commands.literal("remove")
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes { remove(it) }))
                .then(Commands.literal("list").executes { list(it) })
                .then(Commands.literal("status").executes { status(it) })))
    }

    private fun add(c: CommandContext<CommandSourceStack>): Int {
        val src = c.source
        val lv = src.level
        // Registration is limited to the Overworld because remove always releases chunks in the
        // Overworld, whatever the sender's dimension.
        if (lv != src.server.overworld()) {
            src.sendFailure(Component.literal("The vault must be in the Overworld."))
            return 0
        }
        // getLoadedBlockPos fails the command with an error when the position is in an unloaded
        // chunk, before any other check runs.
        val pos = BlockPosArgument.getLoadedBlockPos(c, "pos")
        // Any block entity that implements Container passes, not only chests and barrels.
        if (lv.getBlockEntity(pos) !is Container) {
            src.sendFailure(Component.literal("No chest or barrel at ${pos.toShortString()}"))
            return 0
        }
        val vs = VaultStore.of(src.server)
        // Refuse containers with a hopper, dropper or dispenser beside them.
        for (dr in Direction.values()) {
            // All six faces are checked, including above and below.
            val bs = lv.getBlockState(pos.relative(dr))
            if (bs.`is`(Blocks.HOPPER) || bs.`is`(Blocks.DROPPER) || bs.`is`(Blocks.DISPENSER)) {
                src.sendFailure(Component.literal("A hopper, dropper or dispenser is next to that container. Remove it first."))
                return 0
            }
        }
        // A false result is reported as a duplicate and returns before the chunk is forced.
        if (!vs.add(pos)) {
            src.sendFailure(Component.literal("Already registered."))
            return 0
        }
        // Shifting by 4 turns block coordinates into chunk coordinates: x = -17 gives chunk -2,
        // and x = 31 gives chunk 1.
        lv.setChunkForced(pos.x shr 4, pos.z shr 4, true)
        src.sendSuccess({
            Component.literal("Vault container added at ${pos.toShortString()}. Registered: ${vs.size()}")
        }, true)
        return 1
    }

    private fun remove(c: CommandContext<CommandSourceStack>): Int {
        val src = c.source
        // Vault containers are in the Overworld, whatever the admin's own dimension.
        val lv = src.server.overworld()
        val pos = BlockPosArgument.getLoadedBlockPos(c, "pos")
        val vs = VaultStore.of(src.server)
        if (!vs.remove(pos)) {
            src.sendFailure(Component.literal("Not a registered vault container."))
            return 0
        }
        // This runs after vs.remove, so the removed position no longer counts. The chunk stays
        // forced while any other registered container shares it.
        if (vs.list().none { it.x shr 4 == pos.x shr 4 && it.z shr 4 == pos.z shr 4 }) {
            lv.setChunkForced(pos.x shr 4, pos.z shr 4, false)
        }
        src.sendSuccess({
            Component.literal("Removed ${pos.toShortString()}. Items inside no longer count: the audit shows a deficit until they move to a registered container.")
        }, true)
        return 1
    }

    private fun list(c: CommandContext<CommandSourceStack>): Int {
        val vs = VaultStore.of(c.source.server)
        val sb = StringBuilder("Vault containers (${vs.size()}):")
        for (p in vs.list()) sb.append(" [").append(p.toShortString()).append("]")
        c.source.sendSuccess({ Component.literal(sb.toString()) }, false)
        // The command result is the number of registered containers.
        return vs.size()
    }

    private fun status(c: CommandContext<CommandSourceStack>): Int {
        val vs = VaultStore.of(c.source.server)
        val sc = vs.scan()
        val m = "${sc.vaults} container(s), ${sc.missing} missing, " +
            "holding ${sc.dia} star and ${sc.nsc} scrap. " +
            "Room for 64+64: ${vs.hasRoom(mapOf(Vault.item(Amounts.DIA) to 64, Vault.item(Amounts.NSC) to 64))}"
        c.source.sendSuccess({ Component.literal(m) }, false)
        return 1
    }
}
