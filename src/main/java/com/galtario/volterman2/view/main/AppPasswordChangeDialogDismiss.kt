/*
 * Dismisses whichever MaterialDialog it is invoked with; being a (MaterialDialog) -> Unit, it can
 * be passed as a plain callback.
 */
package com.galtario.volterman2.view.main

import com.afollestad.materialdialogs.MaterialDialog

internal object AppPasswordChangeDialogDismiss : (MaterialDialog) -> Unit {
    override fun invoke(materialDialog: MaterialDialog) {
        materialDialog.dismiss()
    }
}
