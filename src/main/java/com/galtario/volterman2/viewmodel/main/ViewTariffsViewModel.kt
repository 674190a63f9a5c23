/*
 * Reads the tariff page URL from the screen's navigation arguments and exposes it read-only
 * through pageUrl. With null arguments nothing is posted, so pageUrl stays empty.
 */
package com.galtario.volterman2.viewmodel.main

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.galtario.volterman2.view.main.ViewTariffsFragmentArgs
import com.galtario.volterman2.viewmodel.LoadableViewModel

class ViewTariffsViewModel(application: Application) : LoadableViewModel(application) {
    private val _pageUrl by lazy { MutableLiveData<String>() }
    val pageUrl: LiveData<String> = _pageUrl

    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

    fun handleArguments(arguments: Bundle?) {
        arguments?.let {
            val args = ViewTariffsFragmentArgs.fromBundle(arguments)
            _pageUrl.postValue(args.url)
        }
    }
}
