/*
 * Locks registered vault containers against non-admins through the break, use and attack
 * callbacks. Each callback combines isVault, which asks the server's VaultStore, with admin, which
 * checks the forever.vault.admin permission. Using a block is also refused when a non-admin holds
 * a hopper, dropper, dispenser or hopper minecart against a block that is a vault or touches one.
 */
package world.forever.bank

import me.lucko.fabric.api.permissions.v0.Permissions
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.permissions.PermissionLevel
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level

object VaultGuard {

    @JvmStatic
    fun isVault(level: Level, pos: BlockPos): Boolean =
        level is ServerLevel && VaultStore.of(level.server).contains(pos)

    /** Admins maintain the vault. Everyone else goes through the terminal. */
    @JvmStatic
    fun admin(p: Player): Boolean =
        if (p is ServerPlayer) Permissions.check(p, "forever.vault.admin", PermissionLevel.OWNERS) else true

    private fun nearVault(level: Level, pos: BlockPos): Boolean {
        // True for the position itself or any of its six face neighbours.
        for (d in Direction.values()) if (isVault(level, pos.relative(d))) return true
        return isVault(level, pos)
    }

    private fun blocksTransfer(st: ItemStack): Boolean =
        st.`is`(Items.HOPPER) || st.`is`(Items.DROPPER) || st.`is`(Items.DISPENSER) || st.`is`(Items.HOPPER_MINECART)

    @JvmStatic
    fun register() {
        // Only admins may break a registered vault container.
        PlayerBlockBreakEvents.BEFORE.register { level, player, pos, _, _ ->
            if (!isVault(level, pos)) true else admin(player)
        }

        // Non-admins may neither place transfer blocks beside the vault nor open it.
        UseBlockCallback.EVENT.register { player, level, hand, hit ->
            if (!admin(player) && blocksTransfer(player.getItemInHand(hand))) {
                // Both the spot where the block would be placed and the clicked block are tested
                // along with their neighbours. So a transfer block aimed at anything touching the
                // vault is refused, even when the placement spot itself would not touch it.
                val target = hit.blockPos.relative(hit.direction)
                if (nearVault(level, target) || nearVault(level, hit.blockPos)) {
                    if (player is ServerPlayer) player.sendSystemMessage(
                        Component.literal("You can't place a hopper or dropper next to the bank vault."))
                    return@register InteractionResult.FAIL
                }
            }
            // FAIL stops the interaction, so a non-admin never opens the container.
            if (isVault(level, hit.blockPos) && !admin(player)) {
                if (player is ServerPlayer) player.sendSystemMessage(
                    Component.literal("The bank vault is locked. Use /bank deposit and /bank redeem."))
                return@register InteractionResult.FAIL
            }
            InteractionResult.PASS
        }

        AttackBlockCallback.EVENT.register { player, level, _, pos, _ ->
            if (isVault(level, pos) && !admin(player)) InteractionResult.FAIL else InteractionResult.PASS
        }
    }
}
