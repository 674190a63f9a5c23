/*
 * Exposes the JSON payments array as the lateinit property paymentHistoryList.
 */
package com.galtario.volterman2.services.responses

import com.google.gson.annotations.SerializedName
import com.galtario.volterman2.model.PaymentHistoryModel

class PaymentHistoryResponse {
    @SerializedName("payments")
    lateinit var paymentHistoryList: List<PaymentHistoryModel>
}
