/*
 * CurrencyModel preset with first argument 2, the GBP string resource and the "£" symbol.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class Pound : CurrencyModel(2, R.string.currency_gbp, "£")
