/*
 * Lists history log entries from a HistoryLogViewModel and offers a menu action that clears them
 * after the user confirms. onCreate gets the fragment-scoped view model, gives it the activity's
 * DashboardViewModel and turns on the options menu. onCreateView sets up the list and an observer
 * on historyLogList, and onViewCreated asks the view model to load the data, which reaches the
 * screen through that observer. Clearing reads the list's current value, and onDestroy calls the
 * view model's onStop once the fragment itself is gone.
 */
package com.galtario.volterman2.view.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.HistoryLogAdapter
import com.galtario.volterman2.dashboard.DashboardViewModel
import com.galtario.volterman2.view.BaseFragment
import com.galtario.volterman2.viewmodel.main.settings.HistoryLogViewModel

class HistoryLogFragment : BaseFragment() {

    private lateinit var historyLogViewModel: HistoryLogViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Done in onCreate so the view model is ready before onCreateView runs subscribeUI, and it
        // stays set if the fragment's view is later recreated.
        historyLogViewModel = ViewModelProvider(this).get(HistoryLogViewModel::class.java)
        historyLogViewModel.dashboardViewModel = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_history_log, container, false)

        subscribeUI(root)

        return root
    }

    private fun subscribeUI(view: View) {
        // The layout manager is set once, before any data arrives, because a RecyclerView without
        // one shows no items.
        view.findViewById<RecyclerView>(R.id.recyclerViewHistoryLog).layoutManager = LinearLayoutManager(requireContext())
        // Each new list replaces the adapter with a fresh HistoryLogAdapter over the whole list.
        // The empty view is shown only when the list has no entries.
        historyLogViewModel.historyLogList.observe(viewLifecycleOwner, Observer {

            view.findViewById<TextView>(R.id.emptyView).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE

            view.findViewById<RecyclerView>(R.id.recyclerViewHistoryLog)
                    .adapter = HistoryLogAdapter(requireContext(), it)
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only after the observer is attached in onCreateView.
        historyLogViewModel.loadHistoryLogData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.history_log_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Only the clear item is handled here, and any other item goes to the superclass.
            R.id.menu_item_clear -> {
                clearHistory()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs in onDestroy, not onDestroyView, so it fires when the fragment goes away
        // rather than each time its view does.
        historyLogViewModel.onStop()
    }

    private fun clearHistory(){

        // If no list has been loaded yet, the value is null and nothing happens. An empty list
        // gets an information dialog, and a non-empty one gets a confirmation dialog.
        historyLogViewModel.historyLogList.value?.let {value->
            if(value.isEmpty()){
                MaterialDialog(requireContext()).apply {
                    title(R.string.dialog_title_alert)
                    message(R.string.empty_text_history_log)
                    positiveButton(R.string.ok)
                }.show()
            }
            else{
                MaterialDialog(requireContext()).apply {
                    title(R.string.dialog_title_alert)
                    message(R.string.dialog_content_clear_history)
                    positiveButton(R.string.yes)
                    negativeButton(R.string.no)

                    // Only Yes clears the history; No just closes the dialog.
                    positiveButton {
                        historyLogViewModel.clear()
                    }

                }.show()
            }
        }
    }
}
