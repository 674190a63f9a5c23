/*
 * Two states of the device screen: empty or list.
 */
package com.galtario.volterman2.utils

enum class ManageDeviceViewType {
    EmptyView, DeviceListView
}
