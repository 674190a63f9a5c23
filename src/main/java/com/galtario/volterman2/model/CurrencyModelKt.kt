@file:JvmName("CurrencyModelKt")

package com.galtario.volterman2.model

/**
 * A mutable map keyed 0, 1 and 2, so callers can change entries.
 */
val Currencies = hashMapOf<Int, CurrencyModel>(0 to USDollar(),1 to Euro(),2 to Pound())
