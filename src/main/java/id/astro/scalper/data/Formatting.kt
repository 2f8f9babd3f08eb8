/*
 * Turns numbers into display text with the US locale: a dot as decimal mark and, for money, comma
 * grouping plus a currency symbol or code.
 */
package id.astro.scalper.data

import java.util.Locale
import kotlin.math.abs

/** Fixed decimals with a dot, no grouping: format(3589.6, 2) is "3589.60". */
fun format(value: Double, decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

/**
 * Matching ignores case, so "usd" gives "$"; unknown codes show as given, so "CHF" stays "CHF".
 */
fun currencySymbol(currency: String): String = when (currency.uppercase(Locale.US)) {
    "USD" -> "$"
    "EUR" -> "€"
    "GBP" -> "£"
    "JPY" -> "¥"
    "IDR" -> "Rp"
    else -> currency
}

/**
 * Formats the absolute value, so callers add the sign: amount(-1234.5, "USD", 2) is "$1,234.50".
 */
private fun amount(value: Double, currency: String, decimals: Int): String =
    currencySymbol(currency) + String.format(Locale.US, "%,.${decimals}f", abs(value))

/** money(-1234.5, "USD") is "-$1,234.50". */
fun money(value: Double, currency: String): String =
    (if (value < 0) "-" else "") + amount(value, currency, 2)

/** signedMoney(12.0, "USD") is "+$12.00", signedMoney(-3.0, "USD", 0) is "-$3". */
fun signedMoney(value: Double, currency: String, decimals: Int = 2): String =
    (if (value < 0) "-" else "+") + amount(value, currency, decimals)

fun Double.signedMoney(currency: String): String = signedMoney(this, currency, 2)
