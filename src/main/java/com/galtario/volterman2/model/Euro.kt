/*
 * Euro currency entry with id 1, its name string and symbol.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class Euro : CurrencyModel(1, R.string.currency_eur, "€")
