/*
 * Holds lazily created LiveData holders for toast, alert dialog, simple dialog and snackbar
 * messages, plus one RxJava CompositeDisposable that subclasses share for their subscriptions.
 */
package com.galtario.volterman2.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.model.AlertDialogModel
import com.galtario.volterman2.model.SnackbarModel
import com.galtario.volterman2.model.ToastMessageModel
import io.reactivex.disposables.CompositeDisposable

abstract class BaseViewModel(application: Application, ) :
    AndroidViewModel(application) {

    /**
     * Each holder starts empty, so observers receive nothing until a subclass posts a message.
     */
    val toastMessage: MutableLiveData<ToastMessageModel> by lazy { MutableLiveData() }

    val alertDialogMessage: MutableLiveData<AlertDialogModel> by lazy { MutableLiveData() }

    val simpleDialogMessage: MutableLiveData<AlertDialogModel> by lazy { MutableLiveData() }

    val snackbarMessage: MutableLiveData<SnackbarModel> by lazy { MutableLiveData() }

    val compositeDisposable: CompositeDisposable = CompositeDisposable()
}
