/*
 * Wraps one immutable notifyType string in a data class with value equality.
 */
package com.galtario.volterman2.model

data class NotifyWalletModel(
    val notifyType: String
)
