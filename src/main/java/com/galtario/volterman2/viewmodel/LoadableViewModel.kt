/*
 * Adds a loading flag and a lifecycle to the base view model; a subclass must assign mLifecycle
 * through setLifecycle before anything reads getLifecycle.
 */
package com.galtario.volterman2.viewmodel

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

abstract class LoadableViewModel(application: Application) :
    BaseViewModel(application), LifecycleOwner {

    protected lateinit var mLifecycle: Lifecycle

    // Observed as `isLoading`; the JVM name keeps its getter apart from isLoading().
    @get:JvmName("getLoadingState")
    val isLoading: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>(false) }

    /**
     * Throws UninitializedPropertyAccessException if setLifecycle has not run yet.
     */
    override fun getLifecycle(): Lifecycle {
        return mLifecycle
    }
    abstract fun setLifecycle(lifecycle: Lifecycle);

    fun showLoading() {
        // postValue applies on the main thread later, so isLoading() can still return the old
        // value right after this call.
        isLoading.postValue(true)
    }

    fun hideLoading() {
        isLoading.postValue(false)
    }

    fun isLoading(): Boolean {
        return isLoading.value!!
    }

    protected fun getString(resourceId: Int): String {
        return getApplication<Application>().getString(resourceId)
    }
}
