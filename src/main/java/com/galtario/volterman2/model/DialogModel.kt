/*
 * Gives dialog model types a shared mutable show flag.
 */
package com.galtario.volterman2.model

interface DialogModel {
    var show: Boolean
}
