@file:JvmName("BankKt")

package world.forever.bank

/**
 * Matches exactly 32 lowercase hex digits, the length of a UUID written without dashes.
 */
private val SHIP_PLAYER = Regex("^[0-9a-f]{32}$")
