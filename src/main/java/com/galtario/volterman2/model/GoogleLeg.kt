/*
 * One route leg, holding its list of steps in order.
 */
package com.galtario.volterman2.model

class GoogleLeg(
    val steps: List<GoogleStep>
) {
}
