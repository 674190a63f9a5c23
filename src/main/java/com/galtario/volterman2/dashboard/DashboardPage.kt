/*
 * Five dashboard page kinds, ordered as declared here.
 */
package com.galtario.volterman2.dashboard

enum class DashboardPage {
    Hotspot, Tracking, Memory, Camera, NewConnection
}
