/*
 * A Gson-mapped currency with an id, an Int name and a symbol string; subclasses can extend it.
 */
package com.galtario.volterman2.model

import com.google.gson.annotations.SerializedName

open class CurrencyModel (@field:SerializedName("id") val id : Int,
                           @field:SerializedName("name") val name : Int,
                           @field:SerializedName("symbol") val symbol : String)
