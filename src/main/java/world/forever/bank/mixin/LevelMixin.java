/*
 * A head hook on Level.destroyBlock ends the call with false when the breaker is a Mob and
 * VaultGuard reports the position as a vault. Any other breaker, including a null one, lets the
 * call go ahead untouched.
 */
package world.forever.bank.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import world.forever.bank.VaultGuard;

/**
 * Keeps mobs from breaking vault blocks.
 *
 * <p>{@code Level.destroyBlock} is how a mob (a zombie at a door, an enderman, a wither) breaks a
 * block; when the breaker is a mob and the block is a registered vault container, the call
 * returns false and the block stays. Players and explosions are handled elsewhere.
 */
@Mixin(value = Level.class, remap = false)
public abstract class LevelMixin {
	@Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void forever$noMobBreak(BlockPos pos, boolean drop, Entity breaker, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
		// The cast through Object is the usual mixin way to reach the target Level. The Mob test
		// comes first, so VaultGuard is only asked about breaks by mobs.
		if (breaker instanceof Mob && VaultGuard.isVault((Level) (Object) this, pos)) {
			// Setting the return value also cancels the call, so none of destroyBlock's own body
			// runs.
			cir.setReturnValue(false);
		}
	}
}
