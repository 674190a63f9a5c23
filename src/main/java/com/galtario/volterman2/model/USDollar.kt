package com.galtario.volterman2.model

import com.galtario.volterman2.R

/**
 * Passes id 0, a string resource and the literal dollar sign.
 */
class USDollar : CurrencyModel(0, R.string.currency_usd, "$")
