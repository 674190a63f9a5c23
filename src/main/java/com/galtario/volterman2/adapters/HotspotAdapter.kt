package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galtario.volterman2.R

/**
 * Lists the devices connected to the wallet's hotspot, one address per row.
 */
class HotspotAdapter(private val context: Context) :
    RecyclerView.Adapter<HotspotAdapter.ViewHolder>() {

    private var connectedDevices: List<String> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_hotspot_connected_device, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return connectedDevices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(connectedDevices[position])
    }

    /**
     * Replaces the whole list and redraws every row; an empty list clears the rows.
     */
    fun updateConnectedDevices(devices: List<String>) {
        connectedDevices = devices
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val macAddress: TextView = itemView.findViewById(R.id.textViewMacAddress)

        fun bind(device: String) {
            macAddress.text = device
        }
    }
}
