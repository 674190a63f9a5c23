@file:JvmName("CurrencyModelKt")

package com.galtario.volterman2.model

/**
 * A mutable map keyed 0, 1 and 2, so callers can change entries.
 */
val Currencies = hashMapOf<Int, CurrencyModel>(0 to USDollar(),1 to Euro(),2 to Pound())

/**
 * The currencies in id order (0, 1, 2), the order of the settings list.
 */
fun getCurrencies(): List<CurrencyModel> = Currencies.toSortedMap().values.toList()
