package world.forever.bank.mixin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import world.forever.bank.VaultGuard;

/**
 * Makes vault blocks immune to explosions.
 *
 * <p>{@code ServerExplosion.calculateExplodedPositions()} is where the list of
 * blocks is populated; stripping out our vault positions here means the lockbox
 * itself survives while any surrounding blocks (e.g. a wall) still get
 * destroyed by the explosion. 'require = 0' keeps this soft if the target
 * method is missing.
 */
@Mixin(value = ServerExplosion.class, remap = false)
public abstract class ServerExplosionMixin {
	@Inject(
			method = "calculateExplodedPositions",
			at = @At("RETURN"),
			cancellable = true,
			require = 0,
			remap = false)
	private void forever$spareVault(CallbackInfoReturnable<List<BlockPos>> cir) {
		List<BlockPos> blocks = cir.getReturnValue();
		// A null or empty result has nothing to filter and is left as returned.
		if (blocks == null || blocks.isEmpty()) {
			return;
		}
		// The cast through Object is needed because the mixin class is not a ServerExplosion
		// subtype at compile time.
		ServerLevel level = ((ServerExplosion) (Object) this).level();
		List<BlockPos> kept = new ArrayList<>(blocks.size());
		for (BlockPos pos : blocks) {
			if (!VaultGuard.isVault(level, pos)) {
				kept.add(pos);
			}
		}
		// Replace the result only when a vault was removed, so explosions without vaults keep
		// their original list and log nothing; e.g. 10 positions with 2 vaults logs 2 and returns
		// 8.
		if (kept.size() != blocks.size()) {
			LoggerFactory.getLogger("forever_bank")
					.info("explosion spared {} vault block(s)", blocks.size() - kept.size());
			cir.setReturnValue(kept);
		}
	}
}
