/*
 * Lists nearby Bluetooth LE devices, given as RxAndroidBle RxBleDevice objects, as tappable rows
 * in a RecyclerView. The adapter keeps the device list, and updateList replaces it and redraws
 * every row. Each row's click passes its own RxBleDevice to the listener given at construction.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.polidea.rxandroidble2.RxBleDevice
import com.galtario.volterman2.R

class PassportCoverDevicesAdapter(
    private val context: Context,
    private var nearbyPCDeviceList: List<RxBleDevice>,
    private val clickListener: (RxBleDevice) -> Unit
) : RecyclerView.Adapter<PassportCoverDevicesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_passport_cover_devices, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return nearbyPCDeviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(nearbyPCDeviceList[position], clickListener)
    }

    fun updateList(list: List<RxBleDevice>) {
        nearbyPCDeviceList = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deviceName = itemView.findViewById<TextView>(R.id.textViewPCDeviceName)

        fun bind(rxBleDevice: RxBleDevice, clickListener: (RxBleDevice) -> Unit) {
            // Every row shows the same passport cover label and not the device's own name or
            // address. Rows therefore differ only in which device their click reports.
            deviceName.setText(R.string.passport_cover_label)
            itemView.setOnClickListener { clickListener(rxBleDevice) }
        }
    }

}
