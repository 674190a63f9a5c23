/*
 * A latitude and longitude pair taken from a directions step.
 */
package com.galtario.volterman2.model

class GoogleLocation(
    val lat: Double, val lng: Double
) {
}
