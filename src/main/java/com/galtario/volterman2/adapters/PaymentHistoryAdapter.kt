/*
 * RecyclerView adapter that shows a fixed list of payment records, one row per
 * PaymentHistoryModel. onCreateViewHolder inflates the row layout and the ViewHolder looks up its
 * views once. onBindViewHolder then hands each record and its position to bind, which fills in
 * date, device name, rounded amount and currency.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galtario.volterman2.R
import com.galtario.volterman2.model.PaymentHistoryModel

import kotlin.math.roundToInt

class PaymentHistoryAdapter(
    private var paymentHistoryItems: List<PaymentHistoryModel>,
    private val context: Context
) : RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself, while parent still
        // supplies the layout params.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_payment_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = paymentHistoryItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = paymentHistoryItems[position]
        holder.bind(item, position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val date: TextView = itemView.findViewById(R.id.textViewPaymentDate)
        private val deviceName: TextView = itemView.findViewById(R.id.textViewDeviceName)
        private val amount: TextView = itemView.findViewById(R.id.textViewAmount)
        private val currency: TextView = itemView.findViewById(R.id.textViewCurrency)
        private val divider: View = itemView.findViewById(R.id.divider)

        fun bind(item: PaymentHistoryModel, position: Int) {
            date.text = item.currentDate
            deviceName.text = item.deviceName
            // roundToInt rounds to the nearest whole number, so 12.5 shows "13" and 12.4 shows
            // "12".
            amount.text = item.amount.roundToInt().toString()
            currency.text = item.currency

            // Only position 0 sets a visibility here, and it hides that row's divider.
            if (position == 0) {
                divider.visibility = View.GONE
            }
        }
    }
}
