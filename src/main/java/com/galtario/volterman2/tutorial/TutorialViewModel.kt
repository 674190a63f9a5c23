/*
 * Holds the tutorial's current page as LiveData that the activity observes. Fragments change the
 * page through goto, connect and cancelTutorial.
 */
package com.galtario.volterman2.tutorial

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.model.ConnectionStateModel
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.BaseViewModel

class TutorialViewModel(application: Application) : BaseViewModel(application) {
    /**
     * The initial Start value means every new observer first receives the start screen.
     */
    private val _pageNavigation: MutableLiveData<TutorialPage> by lazy {
        MutableLiveData<TutorialPage>(TutorialPage.Start)
    }
    val pageNavigation: LiveData<TutorialPage> =  _pageNavigation

    fun goto(page: TutorialPage){
        // postValue hands the value to the main thread later, so rapid calls before delivery keep
        // only the last page.
        _pageNavigation.postValue(page)
    }

    fun connect(){
        goto(TutorialPage.Connect)
    }

    fun cancelTutorial() {
        // The selected device is cleared and Disconnected is pushed to the repository's connection
        // stream before the page changes.
        VoltermanUtils.setSelectedDevice(null, getApplication())
        VoltermanRepository.getInstance().connectionState.onNext(ConnectionStateModel.Disconnected)
        goto(TutorialPage.Cancel)
    }
}
