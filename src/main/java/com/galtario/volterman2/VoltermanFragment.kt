package com.galtario.volterman2

import android.os.Bundle
import android.util.Log

import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.view.BaseFragment

import io.reactivex.disposables.Disposable

abstract class VoltermanFragment : BaseFragment() {

    private lateinit var disposable: Disposable
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs the theme handler on every emission after the activity exists, so subclasses may
        // touch views there. A recreated view replaces the previous view's subscription.
        if (::disposable.isInitialized) disposable.dispose()
        disposable = VoltermanRepository.getInstance().theme.subscribe {
            Log.d(TAG, "Theme switched: ${it.name}")
            when (it) {
                AppTheme.Light -> {
                    lightTheme()
                }
                AppTheme.Dark -> {
                    darkTheme()
                }
            }
        }
    }

    /**
     * lateinit: this throws if onActivityCreated never ran before destruction.
     */
    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    protected abstract fun darkTheme()
    protected abstract fun lightTheme()

    companion object {
        private val TAG = VoltermanFragment::class.java.simpleName
    }
}
