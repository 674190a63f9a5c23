/*
 * Four dot positions, Dot1 to Dot4, with ordinals 0 to 3.
 */
package com.galtario.volterman2.utils

enum class PinCodeDots {
    Dot1, Dot2, Dot3, Dot4
}
