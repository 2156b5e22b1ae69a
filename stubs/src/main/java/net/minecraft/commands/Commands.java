// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import org.slf4j.LoggerFactory;

/** The command tree: the vanilla commands the jobs need, then the mods' (Fabric's callback). */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    public Commands(CommandSelection selection, CommandBuildContext context) {
        // No command here checks the source's permission and give needs its count, unlike
        // Minecraft, where these commands need operator level and the count defaults to 1.
        dispatcher.register(literal("give").then(argument("target", EntityArgument.player()).then(argument("item", IdentifierArgument.id())
            .then(argument("count", IntegerArgumentType.integer(1)).executes(c -> {
                ServerPlayer p = EntityArgument.getPlayer(c, "target");
                var item = BuiltInRegistries.ITEM.getOptional(IdentifierArgument.getId(c, "item"))
                    .orElseThrow(() -> new CommandSyntaxException("Unknown item"));
                int n = IntegerArgumentType.getInteger(c, "count");
                ItemStack st = new ItemStack(item, n);
                if (!p.getInventory().add(st)) p.drop(st, false, Prediction.SERVER_ONLY);
                c.getSource().sendSuccess(() -> Component.literal("Gave " + n + " [" + IdentifierArgument.getId(c, "item") + "] to " + p.name()), true);
                return n;
            })))));
        // Only survival and creative exist here and the target is required, unlike Minecraft,
        // which has four modes and defaults to whoever runs the command.
        for (String mode : new String[] {"survival", "creative"}) {
            dispatcher.register(literal("gamemode").then(literal(mode).then(argument("target", EntityArgument.player()).executes(c -> {
                ServerPlayer p = EntityArgument.getPlayer(c, "target");
                p.setCreative(mode.equals("creative"));
                c.getSource().sendSuccess(() -> Component.literal("Set " + p.name() + "'s game mode to " + mode), true);
                return 1;
            }))));
        }
        // Takes a bare block id with no state properties or mode, unlike Minecraft's setblock.
        dispatcher.register(literal("setblock").then(argument("pos", BlockPosArgument.blockPos()).then(argument("block", IdentifierArgument.id()).executes(c -> {
            BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
            var block = BuiltInRegistries.BLOCK.getOptional(IdentifierArgument.getId(c, "block"))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block"));
            c.getSource().getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
            c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
            return 1;
        }))));
        dispatcher.register(literal("op").then(argument("name", StringArgumentType.word()).executes(c -> {
            String name = StringArgumentType.getString(c, "name");
            c.getSource().getServer().getPlayerList().op(name);
            c.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
            return 1;
        })));
        dispatcher.register(literal("kill").then(argument("target", EntityArgument.player()).executes(c -> {
            ServerPlayer p = EntityArgument.getPlayer(c, "target");
            p.die(p.level().damageSources().genericKill());
            c.getSource().sendSuccess(() -> Component.literal("Killed " + p.name()), true);
            return 1;
        })));
        dispatcher.register(literal("say").then(argument("message", StringArgumentType.greedyString()).executes(c -> {
            String line = "[" + c.getSource().getTextName() + "] " + StringArgumentType.getString(c, "message");
            c.getSource().getServer().getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal(line)));
            return 1;
        })));
        // Runs all n ticks inside the command, back to back, unlike Minecraft, whose sprint hands
        // them to the server loop and returns at once.
        dispatcher.register(literal("tick").then(literal("sprint").then(argument("ticks", IntegerArgumentType.integer(1)).executes(c -> {
            int n = IntegerArgumentType.getInteger(c, "ticks");
            for (int i = 0; i < n; i++) c.getSource().getServer().tickServer();
            c.getSource().sendSuccess(() -> Component.literal("Sprinted " + n + " ticks"), true);
            return n;
        }))));
        dispatcher.register(literal("stop").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            c.getSource().getServer().halt(false);
            return 1;
        }));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** A chat or console line: the leading slash is dropped. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String c = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(c, source), c);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (Exception e) {
            LoggerFactory.getLogger("Commands").error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
