package com.galtario.volterman2.connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galtario.volterman2.R

/**
 * Start page of the connection flow, shown while the activity-scoped ConnectionViewModel
 * connects or checks the device; ConnectionActivity navigates away from it.
 */
class ConnectingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_connecting, container, false)
    }

}
