/*
 * Registers the /bank command tree with Brigadier. Each leaf reads its arguments and passes a
 * lambda to run, which gets the calling player and the current Bank. The bank comes from the
 * supplier each time a command executes, so a command issued before it exists gets "Bank is not
 * ready." rather than an error. Text amounts go through Amounts.parseMilli and asset names through
 * Amounts.asset. Any IllegalArgumentException raised while a command executes becomes the player's
 * failure message. Only the taint branch checks a permission.
 */
package world.forever.bank

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.LongArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import java.util.function.Supplier
import kotlin.jvm.JvmStatic
import me.lucko.fabric.api.permissions.v0.Permissions
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands.argument
import net.minecraft.commands.Commands.literal
import net.minecraft.commands.arguments.EntityArgument
import net.minecraft.commands.arguments.IdentifierArgument
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.permissions.PermissionLevel
import net.minecraft.world.item.Item

object BankCommands {
  @JvmStatic
  fun register(d: CommandDispatcher<CommandSourceStack>, bank: Supplier<Bank?>) {
    // Deposit and redeem each have two forms. The item form takes an id and a count of at least 1,
    // and passes zero stars and zero scrap along with the item. The other form takes stars and
    // scrap, each at least 0. Fill and cancel take order ids as longs of at least 1. Brigadier
    // rejects values below these bounds before the command executes.
    d.register(literal("bank")
      .then(literal("balance").executes { c -> run(c.getSource(), bank) { p, b->b.balance(p) } })
      .then(literal("orders").executes { c -> run(c.getSource(), bank) { p, b->b.orders(p) } })
      .then(literal("deposit")
        .then(literal("item").then(argument("id", IdentifierArgument.id()).then(argument("count", IntegerArgumentType.integer(1)).executes { c -> run(c.getSource(), bank) { p, b->b.deposit(p, 0, 0, item(c), IntegerArgumentType.getInteger(c, "count")) } })))
        .then(argument("stars", IntegerArgumentType.integer(0)).then(argument("scrap", IntegerArgumentType.integer(0)).executes { c -> run(c.getSource(), bank) { p, b->b.deposit(p, IntegerArgumentType.getInteger(c, "stars"), IntegerArgumentType.getInteger(c, "scrap")) } })))
      .then(literal("redeem")
        .then(literal("item").then(argument("id", IdentifierArgument.id()).then(argument("count", IntegerArgumentType.integer(1)).executes { c -> run(c.getSource(), bank) { p, b->b.redeem(p, 0, 0, item(c), IntegerArgumentType.getInteger(c, "count")) } })))
        .then(argument("stars", IntegerArgumentType.integer(0)).then(argument("scrap", IntegerArgumentType.integer(0)).executes { c -> run(c.getSource(), bank) { p, b->b.redeem(p, IntegerArgumentType.getInteger(c, "stars"), IntegerArgumentType.getInteger(c, "scrap")) } })))
      .then(literal("link").then(argument("code", StringArgumentType.word()).executes { c ->
        run(c.getSource(), bank) { p, b->b.link(p, StringArgumentType.getString(c, "code")) }
      }))
      .then(literal("pay").then(argument("to", EntityArgument.player()).then(argument("asset", StringArgumentType.word()).then(argument("amount", StringArgumentType.word())
        .executes { c ->
          val to = EntityArgument.getPlayer(c, "to")
          // The target is resolved before run, so a lookup failure goes to Brigadier's own error
          // reporting and not to run's handlers.
          run(c.getSource(), bank) { p, b->
            b.pay(p, to, Amounts.asset(StringArgumentType.getString(c, "asset")), Amounts.parseMilli(StringArgumentType.getString(c, "amount")))
          }
        }))))
      .then(literal("offer")
        .then(argument("give", StringArgumentType.word())
          .then(argument("want", StringArgumentType.word())
            .then(argument("price", StringArgumentType.word())
              .then(argument("amount", StringArgumentType.word())
                .executes { c ->
                  run(c.getSource(), bank) { p, b->
                    b.offer(p, Amounts.asset(StringArgumentType.getString(c, "give")), Amounts.asset(StringArgumentType.getString(c, "want")),
                      Amounts.parseMilli(StringArgumentType.getString(c, "price")), Amounts.parseMilli(StringArgumentType.getString(c, "amount")))
                  }
                })))))
      .then(literal("fill")
        .then(argument("order", LongArgumentType.longArg(1)).then(argument("amount", StringArgumentType.word()).executes { c ->
          run(c.getSource(), bank) { p, b->b.fill(p, LongArgumentType.getLong(c, "order"), Amounts.parseMilli(StringArgumentType.getString(c, "amount"))) }
        })))
      .then(literal("cancel")
        .then(argument("order", LongArgumentType.longArg(1)).executes { c ->
          run(c.getSource(), bank) { p, b->b.cancel(p, LongArgumentType.getLong(c, "order")) }
        }))
      .then(literal("taint")
        .requires(Permissions.require("forever_bank.admin", PermissionLevel.GAMEMASTERS))
        .then(argument("player", EntityArgument.player()).then(argument("asset", StringArgumentType.word())
          .then(argument("amount", StringArgumentType.word()).then(argument("reason", StringArgumentType.greedyString()).executes { c ->
            val t = EntityArgument.getPlayer(c, "player")
            // The sender is ignored, and the amount is recorded against the target's UUID with the
            // free-text reason. run still calls getPlayerOrException first, so a non-player source
            // ends in its generic failure path.
            run(c.getSource(), bank) { _, b->
              b.taint(t.getUUID(), Amounts.asset(StringArgumentType.getString(c, "asset")),
                Amounts.parseMilli(StringArgumentType.getString(c, "amount")), StringArgumentType.getString(c, "reason"))
            }
          })))))
    )
  }

  /**
   * Looks up the id argument, in string form, through Vault.byId. An unknown id throws
   * IllegalArgumentException, and because this is called inside run's lambda, the player sees
   * "Unknown item.".
   */
  private fun item(c: CommandContext<CommandSourceStack>): Item {
    val id = IdentifierArgument.getId(c, "id").toString()
    return Vault.byId(id) ?: throw IllegalArgumentException("Unknown item.")
  }

  /**
   * Returns 1 on success and 0 on every failure path, as the Brigadier command result.
   */
  private fun run(src: CommandSourceStack, bank: Supplier<Bank?>, a: (ServerPlayer, Bank) -> Unit): Int {
    try {
      // This block is Kotlin's standard run, not this method. Its return exits this method with 0
      // before the player is looked up.
      val b = bank.get() ?: run { src.sendFailure(Component.literal("Bank is not ready.")); return 0 }
      // getPlayerOrException throws for sources without a player, and that exception reaches the
      // generic catch below.
      a(src.getPlayerOrException(), b)
      return 1
    } catch (e: IllegalArgumentException) {
      // IllegalArgumentException counts as a user error: its message is shown as-is and nothing is
      // logged.
      src.sendFailure(Component.literal(e.message ?: "Invalid argument."))
      return 0
    } catch (e: Exception) {
      // Any other exception is shown only as a generic message, while the stack trace goes to the
      // log.
      src.sendFailure(Component.literal("Command failed."))
      ForeverBank.LOG.error("command", e)
      return 0
    }
  }
}
