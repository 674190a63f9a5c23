/*
 * Three named states in declaration order, with ordinals 0 to 2.
 */
package com.galtario.volterman2.utils

enum class NumbersViewType {
    PinsIsEqual, PinCodeSuccessfullyChanged, WrongPin
}
