/*
 * Ways alarm ringing can close, each with an integer code from 2 to 4.
 */
package com.galtario.volterman2.utils

enum class AlarmRingingCloseResults(val code: Int) {
    AlarmRingingClosed(2),
    AlarmRingingBackClicked(3),
    TrackingClicked(4)
}
