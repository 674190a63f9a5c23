/*
 * One route in a directions reply, made up of legs.
 */
package com.galtario.volterman2.model

class GoogleRoute(val legs: List<GoogleLeg>) {
}
