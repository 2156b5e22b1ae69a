/*
 * Parses user-entered amounts into whole thousandths held in a Long, formats them back, and maps
 * asset words to the three integer asset codes.
 */
package world.forever.bank

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Java-callable amount helpers: exact 3-decimal milli parsing, string
 * formatting, and asset names ↔ asset codes.
 */
object Amounts {
  const val DIA = 0
  const val NSC = 1
  const val FC = 2

  /** "1.5" → 1500; anything not a positive ≤ 3-decimal number throws. Java-callable. */
  @JvmStatic
  fun parseMilli(s: String): Long {
    val d = try {
      BigDecimal(s.trim())
    } catch (e: NumberFormatException) {
      throw IllegalArgumentException("not a number: $s")
    }
    if (d.signum() <= 0) throw IllegalArgumentException("amount must be positive")
    if (d.scale() > 3) throw IllegalArgumentException("at most 3 decimal places")
    // Exact shift, so "1.5" becomes 1500; after the scale check the result is always integral, so
    // UNNECESSARY below never throws.
    val milli = d.movePointRight(3)
    // The cap is 2^61 - 1, below Long.MAX_VALUE, so longValueExact cannot overflow.
    if (milli > BigDecimal.valueOf((1L shl 61) - 1)) throw IllegalArgumentException("amount too large")
    return milli.setScale(0, RoundingMode.UNNECESSARY).longValueExact()
  }

  /** 1500 → "1.5". */
  @JvmStatic fun fmt(milli: Long): String =
    BigDecimal(milli).movePointLeft(3).setScale(3, RoundingMode.UNNECESSARY).stripTrailingZeros().toPlainString()

  @JvmStatic fun asset(name: String): Int = when (name.lowercase()) {
    "s", "star", "stars", "dia", "nether_star" -> DIA
    "n", "scrap", "netherite_scrap", "nsc" -> NSC
    "fc", "share", "shares" -> FC
    else -> throw IllegalArgumentException("asset must be star, scrap or fc")
  }

  /**
   * Any code other than DIA or NSC is named "FC".
   */
  @JvmStatic fun assetName(a: Int): String = when (a) { DIA -> "star"; NSC -> "scrap"; else -> "FC" }
}
