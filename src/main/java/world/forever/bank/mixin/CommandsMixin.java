/*
 * Two hooks wrap Commands.performCommand, one at its head and one at its return. The head hook
 * takes the source from the parsed context and first asks CommandGate. A refused command is
 * cancelled before CommandTaint.before runs, so no snapshot is taken for it. The return hook
 * passes the same source and command text to CommandTaint.after.
 */
package world.forever.bank.mixin;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import world.forever.bank.CommandGate;
import world.forever.bank.CommandTaint;

/**
 * Puts the command gate and the command taint around every command run.
 *
 * <p>{@code Commands.performCommand} is where chat and console commands are executed: at its
 * head a spawn command the gate refuses is cancelled, otherwise the taint takes its snapshot;
 * at its return the taint compares the players' star and scrap with that snapshot.
 */
@Mixin(value = Commands.class, remap = false)
public abstract class CommandsMixin {
	/**
	 * With require = 0, a missing performCommand target is not an error, and both hooks then
	 * silently do nothing.
	 */
	@Inject(method = "performCommand", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void forever$before(ParseResults<CommandSourceStack> parse, String command, CallbackInfo ci) {
		CommandSourceStack source = parse.getContext().getSource();
		// The gate is checked before the taint, so a refused command never reaches
		// CommandTaint.before.
		if (CommandGate.blocks(source, command)) {
			ci.cancel();
			return;
		}
		CommandTaint.before(source, command);
	}

	@Inject(method = "performCommand", at = @At("RETURN"), require = 0, remap = false)
	private void forever$after(ParseResults<CommandSourceStack> parse, String command, CallbackInfo ci) {
		// The head hook hands nothing to this one; the source and text are read again from the
		// same parse and command.
		CommandTaint.after(parse.getContext().getSource(), command);
	}
}
