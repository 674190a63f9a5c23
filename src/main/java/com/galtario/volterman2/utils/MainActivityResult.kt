/*
 * Result values, each constant carrying its own integer code.
 */
package com.galtario.volterman2.utils

enum class MainActivityResult(val code: Int) {
    DoNothing(0), ConnectedToPassportCover(2), ConnectedToWallet(3);
}
