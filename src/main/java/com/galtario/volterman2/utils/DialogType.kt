/*
 * Lists the three dialog kinds: distance measurement, currency and app mode.
 */
package com.galtario.volterman2.utils

enum class DialogType { DistanceMeasurement, Currency, AppMode }
