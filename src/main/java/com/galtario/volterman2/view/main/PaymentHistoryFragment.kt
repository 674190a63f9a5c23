/*
 * Shows the payment history as a vertical list. onCreate gets the fragment's own
 * PaymentHistoryViewModel and gives it the DashboardViewModel scoped to the activity. onCreateView
 * registers the list observer, and only then does onViewCreated request the load. Each list that
 * is emitted replaces the RecyclerView's layout manager and adapter with new instances instead of
 * updating the existing adapter.
 */
package com.galtario.volterman2.view.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.PaymentHistoryAdapter
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.PaymentHistoryViewModel
import kotlinx.android.synthetic.main.fragment_payment_history.view.*

class PaymentHistoryFragment : BaseFragment() {
    // Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var paymentHistoryViewModel: PaymentHistoryViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViewModel(ViewModelProvider(this).get(PaymentHistoryViewModel::class.java))
        paymentHistoryViewModel = vm()
        // This provider is scoped to the activity, so other fragments of the same activity get the
        // same DashboardViewModel instance, and it outlives this fragment.
        paymentHistoryViewModel.dashboardViewModel = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_payment_history, container, false)
        subscribeUI(view)
        return view
    }

    private fun subscribeUI(view: View) {
        // The observer is tied to the view lifecycle, so it is removed when this view is destroyed
        // and never writes into a view that has been discarded.
        paymentHistoryViewModel.paymentHistoryList.observe(viewLifecycleOwner, Observer { list ->
            view.recyclerViewPaymentHistory.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            view.recyclerViewPaymentHistory.adapter = PaymentHistoryAdapter(list, requireContext())
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs each time a new view is created, so coming back to this fragment loads the list
        // again.
        paymentHistoryViewModel.loadPaymentList()
    }
}
