/*
 * Lists the user's devices on the dashboard, one row per DeviceModel with a name, type label, type
 * icon and connection status. updateDeviceList copies the given list in and redraws every row.
 * bind marks the row whose uuid matches the selected device from VoltermanUtils by showing its
 * status text. Every other row instead gets a connect button that sends its device to the click
 * listener. The status text and the connected image are settled last and depend on whether
 * HelpWrapper is showing and on the device's connection state.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.model.DeviceModel
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.VoltermanUtils

class DashboardDevicesAdapter(private val context: Context,
                              private val clickListener: (DeviceModel) -> Unit
) : RecyclerView.Adapter<DashboardDevicesAdapter.ViewHolder>() {

    /**
     * Empty until updateDeviceList is first called, so the list shows no rows before then.
     */
    private var deviceList: List<DeviceModel> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_device, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(deviceList[position], context, clickListener)
    }

    fun updateDeviceList(newList: List<DeviceModel>){
        // Copying into a fresh ArrayList means later changes to the caller's list do not reach the
        // adapter until the next update.
        val list = ArrayList<DeviceModel>()
        list.addAll(newList)
        deviceList = list
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val deviceIcon: AppCompatImageView = itemView.findViewById(R.id.icon)
        private val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        private val deviceType: TextView = itemView.findViewById(R.id.deviceType)
        private val connectionState: TextView = itemView.findViewById(R.id.textViewConnectionState)
        private val selectedDeviceImage: AppCompatImageView = itemView.findViewById(R.id.imageViewConnected)
        private val connectButton: MaterialButton = itemView.findViewById(R.id.connectButton)

        fun bind(device: DeviceModel,
                 context: Context,
                 clickListener: (DeviceModel) -> Unit) {
            deviceName.text = device.name
            // The !! throws if device.type has no entry in the deviceType map, so every type a
            // device can carry must be a key there.
            deviceType.setText(com.galtario.volterman2.utils.deviceType[device.type]!!)
            // Types other than "1" to "4" set no icon, and the view keeps whatever it showed
            // before.
            when (device.type) {
                "1" -> deviceIcon.setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.bifoldIcon, context))
                "2" -> deviceIcon.setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.passportCoverIcon, context))
                "3" -> deviceIcon.setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.cardHolderIcon, context))
                "4" -> deviceIcon.setImageDrawable(AttrUtils.getInstance().getImageFromAttr(R.attr.travelIcon, context))
            }

            // When no device is selected, the safe call gives null and the comparison is made
            // against null. The selected row leaves selectedDeviceImage alone here because the
            // state block below decides it.
            if (device.uuid == VoltermanUtils.getSelectedDevice(context)?.uuid) {
                connectButton.visibility = View.GONE
                connectionState.visibility = View.VISIBLE
            } else {
                selectedDeviceImage.visibility = View.GONE
                connectionState.visibility = View.GONE
                connectButton.visibility = View.VISIBLE
                // Only unselected rows get a listener; the selected row hides its button instead.
                connectButton.setOnClickListener {
                    clickListener(device)
                }
            }

            // Runs after the selection block, so it has the last word on selectedDeviceImage.
            // While HelpWrapper is showing, every row shows the image and the connected text
            // whatever its state. The text is set even on rows where connectionState is hidden.
            if(HelpWrapper.isShowing()){
                selectedDeviceImage.visibility = View.VISIBLE
                connectionState.setText(R.string.connect_process_connected)
            }else{
                // Take an unselected Connected device: the selection block hides the image, then
                // this branch shows it again with the connected text. States without a branch of
                // their own leave the image and text as the last bind set them.
                when(device.state){
                    ConnectionStateModel.Connected -> {
                        selectedDeviceImage.visibility = View.VISIBLE
                        connectionState.setText(R.string.connect_process_connected)
                    }

                    ConnectionStateModel.Scanning -> {
                        selectedDeviceImage.visibility = View.GONE
                        connectionState.setText(R.string.connect_process_scanning)
                    }

                    ConnectionStateModel.Connecting -> {
                        selectedDeviceImage.visibility = View.GONE
                        connectionState.setText(R.string.connect_process_connecting)
                    }

                    ConnectionStateModel.BluetoothOff -> {
                        selectedDeviceImage.visibility = View.GONE
                        connectionState.setText(R.string.connect_process_bluetooth_turned_off)
                    }

                    ConnectionStateModel.OutOfRange -> {
                        selectedDeviceImage.visibility = View.GONE
                        connectionState.setText(R.string.connect_process_out_of_range)
                    }

                    ConnectionStateModel.Disconnected -> {
                        selectedDeviceImage.visibility = View.GONE
                        connectionState.setText(R.string.connect_process_disconnected)
                    }

                    ConnectionStateModel.DeviceNotFound -> {
                        selectedDeviceImage.visibility = View.GONE
                        connectionState.setText(R.string.connect_process_device_not_found)
                    }

                    else -> {
                    }
                }
            }
        }
    }


}
