/*
 * Shows a list of DeviceModel rows, each with a name, a type label and icon, a highlight for the
 * adapter's selected device, and a connection status line. The owner supplies the list and two
 * callbacks. A tap on a row's card passes its device to clickListener, and the overflow button
 * opens a popup whose Rename or Delete item calls contextMenuListener with the matching
 * ManageDeviceActionType. setSelectedDevice and setDevices replace the selection and the list, and
 * both rebind every row. Connection text is read from VoltermanRepository at bind time, so it only
 * changes when rows are rebound.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils

class DevicesAdapter(
    private var devices: List<DeviceModel>,
    private val context: Context,
    private val clickListener: (DeviceModel) -> Unit,
    private val contextMenuListener: (DeviceModel, ManageDeviceActionType) -> Unit
) : RecyclerView.Adapter<DevicesAdapter.ViewHolder>() {

    /**
     * Drives only the row highlight; the connection text checks the selection stored through
     * VoltermanUtils instead, so the two can point at different devices.
     */
    private var selectedDevice: DeviceModel? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        private val deviceType: TextView = itemView.findViewById(R.id.deviceType)
        private val deviceTypeIcon: ImageView = itemView.findViewById(R.id.icon)
        private val clickableLayout: CardView = itemView.findViewById(R.id.textContainerLayout)
        private val contextMenu: ImageButton = itemView.findViewById(R.id.contextMenu)
        val connectionState: TextView = itemView.findViewById(R.id.textViewConnectionState)

        fun bind(
            device: DeviceModel,
            context: Context,
            clickListener: (DeviceModel) -> Unit,
            contextMenuListener: (DeviceModel, ManageDeviceActionType) -> Unit,
            selectedDevice: DeviceModel?
        ) {
            deviceName.text = device.name
            // Looks the type code up in the deviceType map and uses the result as a string
            // resource id; a type missing from the map makes the !! throw NullPointerException.
            deviceType.setText(com.galtario.volterman2.utils.deviceType[device.type]!!)
            // Matching by uuid means a separate DeviceModel instance for the same device still
            // highlights the row.
            itemView.isSelected = device.uuid == selectedDevice?.uuid

            // Only type codes "1" to "4" set an icon, each resolved from a theme attribute so it
            // follows the current theme; any other code leaves the ImageView's existing drawable
            // in place.
            when (device.type) {
                "1" -> deviceTypeIcon.setImageDrawable(
                    AttrUtils.getInstance()
                        .getImageFromAttr(R.attr.bifoldIcon, context)
                )

                "2" -> deviceTypeIcon.setImageDrawable(
                    AttrUtils.getInstance()
                        .getImageFromAttr(R.attr.passportCoverIcon, context)
                )

                "3" -> deviceTypeIcon.setImageDrawable(
                    AttrUtils.getInstance()
                        .getImageFromAttr(R.attr.cardHolderIcon, context)
                )

                "4" -> deviceTypeIcon.setImageDrawable(
                    AttrUtils.getInstance()
                        .getImageFromAttr(R.attr.travelIcon, context)
                )
            }

            // Only the device stored as selected through VoltermanUtils shows a live state; every
            // other row reads as disconnected.
            if (device.uuid == VoltermanUtils.getSelectedDevice(context)?.uuid) {
                // Reads the repository's current value once; a state not listed below falls into
                // else and keeps whatever text the view already had.
                when (VoltermanRepository.getInstance().connectionState.value) {
                    ConnectionStateModel.Connecting -> {
                        connectionState.setText(R.string.connect_process_connecting)
                    }

                    ConnectionStateModel.Scanning -> {
                        connectionState.setText(R.string.connect_process_scanning)
                    }

                    ConnectionStateModel.BluetoothOff -> {
                        connectionState.setText(R.string.connect_process_bluetooth_turned_off)
                    }

                    ConnectionStateModel.OutOfRange -> {
                        connectionState.setText(R.string.connect_process_out_of_range)
                    }

                    ConnectionStateModel.Connected -> {
                        connectionState.setText(R.string.connect_process_connected)
                    }

                    ConnectionStateModel.DeviceNotFound -> {
                        connectionState.setText(R.string.connect_process_device_not_found)
                    }

                    ConnectionStateModel.Disconnected -> {
                        connectionState.setText(R.string.connect_process_disconnected)
                    }

                    else -> {}
                }
            } else {
                connectionState.setText(R.string.connect_process_disconnected)
            }

            // Listeners are set again on every bind so the lambdas capture this row's device
            // rather than one from an earlier bind of the same holder.
            clickableLayout.setOnClickListener {
                clickListener.invoke(device)
            }

            // A new PopupMenu, anchored to the overflow button, is built and inflated on each tap.
            contextMenu.setOnClickListener { view ->
                val popupMenu = PopupMenu(view.context, contextMenu)
                val inflater = MenuInflater(view.context)
                inflater.inflate(R.menu.context_device, popupMenu.menu)
                // Returning true marks the item as handled; any other item id returns false.
                popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                    when (menuItem.itemId) {
                        R.id.context_menu_item_rename -> {
                            contextMenuListener.invoke(device, ManageDeviceActionType.Rename)
                            true
                        }

                        R.id.context_menu_item_delete -> {
                            contextMenuListener.invoke(device, ManageDeviceActionType.Delete)
                            true
                        }

                        else -> false
                    }
                }
                popupMenu.show()
            }
        }
    }

    /**
     * Creates a new ViewHolder for each item in the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView adds the view itself; parent is passed so the
        // item's layout params are resolved against it.
        val adapterLayout = layoutInflater.inflate(R.layout.item_device, parent, false)
        return ViewHolder(adapterLayout)
    }

    /**
     * Binds data to the ViewHolder for each item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        // The current selectedDevice is passed on each bind, so a selection change shows only
        // after rows are rebound.
        holder.bind(device, context, clickListener, contextMenuListener, selectedDevice)
    }

    /**
     * Returns the total number of items in the data set.
     */
    override fun getItemCount(): Int = devices.size

    /**
     * Sets the selected device and notifies the adapter of the data change.
     */
    fun setSelectedDevice(device: DeviceModel?) {
        selectedDevice = device
        // Rebinds every row because the previously and newly highlighted rows can be at any
        // positions.
        notifyDataSetChanged()
    }

    /**
     * Sets a new list of devices and notifies the adapter of the data change.
     */
    fun setDevices(devices: List<DeviceModel>) {
        this.devices = devices
        // A full refresh with no diffing, since the new list may differ in size and order.
        notifyDataSetChanged()
    }
}
