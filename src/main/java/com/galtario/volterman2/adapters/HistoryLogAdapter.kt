package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galtario.volterman2.R
import com.galtario.volterman2.database.entity.HistoryLog
import com.galtario.volterman2.utils.HistoryLogIconType

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One row per history entry: an icon for its kind, the reason, the tracked address for location
 * entries, and the date.
 */
class HistoryLogAdapter(
    private val context: Context,
    private val historyLogs: List<HistoryLog>
) : RecyclerView.Adapter<HistoryLogAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_history_log, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = historyLogs.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(historyLogs[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val logReason: TextView = itemView.findViewById(R.id.textViewLogReason)
        private val trackingAddress: TextView = itemView.findViewById(R.id.textViewTrackingAddress)
        private val date: TextView = itemView.findViewById(R.id.textViewLogDate)

        // Month names in English on any device, like the other dates of the app.
        private val dateFormatter = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.ENGLISH)

        fun bind(item: HistoryLog) {
            when (item.iconType) {
                HistoryLogIconType.Bluetooth -> icon.setImageResource(R.drawable.ic_history_log_bluetooth)
                HistoryLogIconType.Location -> icon.setImageResource(R.drawable.ic_history_log_location)
                HistoryLogIconType.LowBattery -> icon.setImageResource(R.drawable.ic_history_log_low_battery)
            }
            logReason.text = item.logReason
            // Only location entries carry an address.
            if (item.isTracking) {
                trackingAddress.text = item.trackingAddress
                trackingAddress.visibility = View.VISIBLE
            } else {
                trackingAddress.visibility = View.GONE
            }
            date.text = dateFormatter.format(item.date)
        }
    }
}
