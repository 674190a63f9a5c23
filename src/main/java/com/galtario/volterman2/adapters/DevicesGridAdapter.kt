/*
 * Shows devices as grid cells with a name, a type label and an icon found by drawable name, and
 * passes a tapped device to clickListener. setDevices swaps the list and rebinds all cells. There
 * is no selection or connection state here.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galtario.volterman2.R
import com.galtario.volterman2.model.DeviceModel

class DevicesGridAdapter(
    private var devices: List<DeviceModel>,
    val context: Context,
    private val clickListener: (DeviceModel) -> Unit
) : RecyclerView.Adapter<DevicesGridAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        private val deviceType: TextView = itemView.findViewById(R.id.deviceType)
        private val deviceTypeIcon: ImageView = itemView.findViewById(R.id.icon)

        fun bind(
            device: DeviceModel,
            clickListener: (DeviceModel) -> Unit
        ) {
            deviceName.text = device.name
            // Same deviceType lookup as the list adapter; a type missing from the map makes the !!
            // throw NullPointerException.
            deviceType.setText(com.galtario.volterman2.utils.deviceType[device.type]!!)

            // Builds the drawable name from the type code, so type "2" gives ic_device_2;
            // getIdentifier returns 0 when no drawable has that name.
            val resourceId = itemView.context.resources.getIdentifier(
                "ic_device_${device.type}",
                "drawable",
                itemView.context.packageName
            )

            // Check if the resource exists
            if (resourceId != 0) {
                // Skipped for a 0 id, which leaves the icon from any earlier bind of this holder.
                val icon = ContextCompat.getDrawable(itemView.context, resourceId)
                deviceTypeIcon.setImageDrawable(icon)
            }

            // The whole cell is the tap target, and the listener is set again on each bind so it
            // captures this device.
            itemView.setOnClickListener {
                clickListener.invoke(device)
            }
        }
    }

    /**
     * Creates a new ViewHolder for each item in the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the view itself.
        val adapterLayout = layoutInflater.inflate(R.layout.item_grid_device, parent, false)
        return ViewHolder(
            adapterLayout
        )
    }

    /**
     * Binds data to the ViewHolder for each item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.bind(device, clickListener)
    }

    /**
     * Returns the total number of items in the data set.
     */
    override fun getItemCount(): Int = devices.size

    /**
     * Sets a new list of devices and notifies the adapter of the data change.
     */
    fun setDevices(devices: List<DeviceModel>) {
        this.devices = devices
        // A full refresh with no diffing, since the new list may differ in size and order.
        notifyDataSetChanged()
    }
}
