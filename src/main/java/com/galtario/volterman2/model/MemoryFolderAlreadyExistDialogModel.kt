/*
 * Preset AlertDialogModel for a folder-already-exists error with an OK button, shown by default;
 * any default can be overridden.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class MemoryFolderAlreadyExistDialogModel(
    title: Int = R.string.dialog_title_error,
    message: Int = R.string.dialog_content_folder_already_exist,
    button: Int = R.string.dialog_button_ok,
    show: Boolean = true
) : AlertDialogModel(title, message, button, show)
