package com.galtario.volterman2.connection

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Close button of the FAQ dialog; it holds no state, so one instance serves every dialog.
 */
internal object CloseFaqDialog : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
