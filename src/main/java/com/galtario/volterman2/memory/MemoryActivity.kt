/*
 * Shows a folder listing backed by MemoryViewModel, with multi-select, upload, new-folder,
 * download, share and delete actions. onCreate sets the theme, builds the view model, adapter and
 * list, registers LiveData observers in subscribeUI and click handlers in subscribeEvents, then
 * calls onStart. User actions are forwarded to the view model, most of them wrapped in
 * ifConnected. Results come back as LiveData changes that switch toolbars, set titles, open
 * dialogs and show Wi‑Fi Direct progress. Back presses go through handleBack, and onDestroy calls
 * onStop to pair with the onStart call.
 */
package com.galtario.volterman2.memory

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.input.getInputField
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.MemoryFileAdapter
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.ToolbarMode
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseActivity
import com.galtario.volterman2.wifiDirect.WifiDirectState

import kotlinx.android.synthetic.main.activity_memory.*

import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class MemoryActivity : BaseActivity() {

    /**
     * Created in onCreate with an empty list; observers reach it through ?. and feed it files and
     * selection mode later.
     */
    private var memoryFileAdapter: MemoryFileAdapter? = null

    /**
     * Assigned in onCreate before any observer, menu callback or click handler can read it;
     * onPrepareOptionsMenu and onBackPressed depend on that.
     */
    private lateinit var memoryViewModel: MemoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and setContentView so the layout
        // inflates with it; any other mode keeps the manifest theme.
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> {
                setTheme(R.style.LightMode)
            }
            AppTheme.Dark -> {
                setTheme(R.style.DarkModeTheme)
            }
            else -> {
            }
        }
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.enter_slide_left, R.anim.exit_slide_left)

        setContentView(R.layout.activity_memory)

        setViewModel(ViewModelProvider(this).get(MemoryViewModel::class.java))
        memoryViewModel = vm()
        memoryViewModel.setLifecycle(lifecycle)

        // Matches the collapsed colours set in rotateFabBackward, so the FAB icon starts in its
        // collapsed look.
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> {
                bottomIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
            }
            AppTheme.Dark -> {
                bottomIcon
                    .setColorFilter(
                        AttrUtils.getInstance().getColorFromAttr(
                            R.attr.pageTextColor,
                            this
                        )
                    )
            }
            else -> {
            }
        }

        // The first callback sends a tapped file to openFile and the trailing one sends it to
        // toggleFileSelection; the real file list arrives through the files observer.
        memoryFileAdapter = MemoryFileAdapter(
            emptyList(),
            this,
            { memoryViewModel.openFile(it) }
        ) { memoryViewModel.toggleFileSelection(it) }

        filesList.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        filesList.adapter = memoryFileAdapter

        // Sets up a toolbar before subscribeUI runs, so the screen has an action bar even before
        // toolbarMode has a value.
        defaultActionBar()

        subscribeUI()

        subscribeEvents()

        // Runs after every observer and click handler is in place, so values the view model posts
        // here are rendered.
        memoryViewModel.onStart()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.memory, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Items are matched by position, so the first three entries of R.menu.memory show only in
        // Selection mode, and a null mode hides them. setSupportActionBar in the two toolbar
        // helpers rebuilds the menu, which runs this check again.
        menu?.getItem(0)?.isVisible = memoryViewModel.toolbarMode.value == ToolbarMode.Selection
        menu?.getItem(1)?.isVisible = memoryViewModel.toolbarMode.value == ToolbarMode.Selection
        menu?.getItem(2)?.isVisible = memoryViewModel.toolbarMode.value == ToolbarMode.Selection
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow behaves exactly like back, so it also goes through handleBack.
                onBackPressed()
                true
            }
            R.id.menu_item_select -> {
                memoryViewModel.enableSelection()
                true
            }
            R.id.menu_item_select_all -> {
                memoryViewModel.enableSelection(true)
                true
            }
            R.id.menu_item_download -> {
                // Download, share and delete each run only through ifConnected; delete needs no
                // activity reference, unlike the other two.
                memoryViewModel.ifConnected { memoryViewModel.downloadSelected(this) }
                true
            }
            R.id.menu_item_share -> {
                memoryViewModel.ifConnected { memoryViewModel.shareSelectedFiles(this) }
                true
            }
            R.id.menu_item_delete -> {
                memoryViewModel.ifConnected { memoryViewModel.deleteSelected() }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // A long press on back closes the screen without going up the folder tree
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onBackPressed() {
        // The screen closes only when handleBack returns true; a false result means the view model
        // used the press itself.
        if (memoryViewModel.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The exit animation is applied only when the activity is really finishing, not when
        // another screen covers it.
        if (isFinishing) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to the screen always restores the default toolbar.
        defaultActionBar()
    }

    override fun onDestroy() {
        memoryViewModel.onStop()
        super.onDestroy()
    }

    private fun defaultActionBar() {
        selectionToolbar.visibility = View.GONE
        toolbar.visibility = View.VISIBLE
        window.statusBarColor =
            AttrUtils.getInstance().getColorFromAttr(R.attr.statusBarBackgroundColor, this)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val backArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        // From Q onward the tint uses BlendModeColorFilter; older releases use the PorterDuff form
        // of setColorFilter. Both tint the icon with homeIconColor in SRC_ATOP mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backArrow?.colorFilter = BlendModeColorFilter(
                AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
                BlendMode.SRC_ATOP
            )
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            backArrow?.setColorFilter(
                AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        supportActionBar?.setHomeAsUpIndicator(backArrow)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        toolbarLogo.visibility = View.GONE
    }

    private fun selectedActionBar() {
        toolbar.visibility = View.GONE
        selectionToolbar.visibility = View.VISIBLE
        // Making the selection bar the support action bar inflates the menu into it, where
        // onPrepareOptionsMenu shows the selection items.
        setSupportActionBar(selectionToolbar)
        selectionToolbar.overflowIcon?.setTint(ContextCompat.getColor(this, android.R.color.white))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        selectionToolbar.setNavigationIcon(R.drawable.ic_back)
        // The back arrow on this bar leaves selection mode instead of going up a folder.
        selectionToolbar.setNavigationOnClickListener {
            memoryViewModel.disableSelection()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorAccentDM)
        // itemsCount shows how many files are listed, while selectedItemsCount is set by the
        // selectedFiles observer.
        memoryViewModel.files.value?.size?.let {
            itemsCount.text = it.toString()
        }
    }

    private fun subscribeUI() {
        memoryViewModel.isLoading.observe(this) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
        }

        memoryViewModel.toolbarMode.observe(this) { mode ->
            memoryFileAdapter?.setSelectionMode(mode == ToolbarMode.Selection)
            when (mode) {
                ToolbarMode.Default -> {
                    defaultActionBar()
                }
                ToolbarMode.Selection -> {
                    selectedActionBar()
                }
                null -> {
                    defaultActionBar()
                }
                else -> {
                }
            }
        }

        // Free space is reported in kilobytes
        memoryViewModel.freeSpace.observe(this) { space ->
            freeSizeLayout.visibility = View.VISIBLE
            // Kilobytes become bytes before formatting. For example, 2048 gives 2,097,152 bytes,
            // which getFileSize formats as "2".
            freeSize.text = getString(R.string.desc_memory_free_space, getFileSize(space * 1024))
        }

        memoryViewModel.files.observe(this) { files ->
            memoryFileAdapter?.setFiles(files)
            // The empty view appears only once loading has finished and the list is empty, so it
            // does not flash while a folder loads.
            if (!memoryViewModel.isLoading() && files.isEmpty()) {
                emptyView.visibility = View.VISIBLE
            } else {
                emptyView.visibility = View.GONE
            }
        }

        // These flag observers act only on true, and a false value is ignored.
        memoryViewModel.showCreateFolderDialog.observe(this) { show ->
            if (show) {
                showCreateFolderDialog()
            }
        }

        memoryViewModel.selectedFiles.observe(this) { selectedFiles ->
            selectedItemsCount.text = selectedFiles.size.toString()
        }

        memoryViewModel.currentPath.observe(this) { currentPath ->
            if (currentPath == "/") {
                supportActionBar?.setTitle(R.string.title_page_memory)
            } else {
                supportActionBar?.title = currentPath.substring(currentPath.lastIndexOf('/') + 1)
            }
        }

        memoryViewModel.showDeleteConfirmation.observe(this) {
            if (it) {
                // doDeletion runs only on the positive button; "no" just closes the dialog.
                MaterialDialog(this)
                    .title(R.string.dialog_title_alert)
                    .message(R.string.dialog_content_delete_file)
                    .positiveButton(R.string.yes)
                    .negativeButton(R.string.no)
                    .positiveButton {
                        memoryViewModel.doDeletion()
                    }
                    .show()
            }
        }

        memoryViewModel.showCannotOpenFileDialog.observe(this) { show ->
            if (show) {
                MaterialDialog(this)
                    .title(R.string.dialog_title_memory_wrong_file)
                    .message(R.string.dialog_content_memory_wrong_file)
                    .positiveButton(R.string.dialog_button_done)
                    .show()
            }
        }

        memoryViewModel.showFileNotExistsDialog.observe(this) { show ->
            if (show) {
                MaterialDialog(this)
                    .title(R.string.dialog_title_memory_wrong_file)
                    .message(R.string.dialog_content_memory_file_exists)
                    .positiveButton(R.string.dialog_button_ok)
                    .show()
            }
        }

        // Each Intent the view model emits is started as is.
        memoryViewModel.openIntent.observe(this) { it ->
            startActivity(it)
        }

        // Every emitted file asks for confirmation first; openFileNative runs only on "yes".
        memoryViewModel.openFile.observe(this) { fileToOpen ->
            MaterialDialog(this)
                .title(R.string.dialog_title_open_file)
                .message(R.string.dialog_content_open_file)
                .negativeButton(R.string.no)
                .positiveButton(R.string.yes)
                .positiveButton {
                    memoryViewModel.openFileNative(fileToOpen)
                }
                .show()
        }

        createAndSubscribeProgressDialog()
    }

    private fun createAndSubscribeProgressDialog() {
        // One dialog is reused for every Wi‑Fi Direct state. Because it cannot be cancelled and
        // does not auto-dismiss, only state changes below close it.
        val dialog = MaterialDialog(this)
            .customView(R.layout.wifi_direct_process_custom_view)
            .cancelOnTouchOutside(false)
            .cancelable(false)
            .noAutoDismiss()
            .cornerRadius(2.0f)
        val view = dialog.getCustomView()
        memoryViewModel.wifiDirectState.observe(this) { wifiDirectState ->
            if (wifiDirectState != null) {
                // Processing and Connected only change the text; the dialog is shown by Connecting
                // or AnotherProcessInProgress. Finished, Disconnected and Error dismiss it.
                when (wifiDirectState) {
                    WifiDirectState.Processing -> {
                        view.findViewById<AppCompatTextView>(R.id.progress).visibility =
                            View.VISIBLE
                        view.findViewById<AppCompatTextView>(R.id.textViewWiFiDirectState)
                            .setText(R.string.wifi_direct_processing_title)
                        view.findViewById<AppCompatTextView>(R.id.textViewWiFiDirectDesc)
                            .setText(R.string.wifi_direct_processing_desc)
                    }
                    WifiDirectState.Connecting -> {
                        if (!dialog.isShowing) dialog.show()
                        view.findViewById<AppCompatTextView>(R.id.textViewWiFiDirectState)
                            .setText(R.string.wifi_direct_connecting_title)
                        view.findViewById<AppCompatTextView>(R.id.textViewWiFiDirectDesc)
                            .setText(R.string.wifi_direct_connecting_desc)
                    }
                    WifiDirectState.Connected -> {
                        view.findViewById<AppCompatTextView>(R.id.textViewWiFiDirectState)
                            .setText(R.string.wifi_direct_connected_title)
                        view.findViewById<AppCompatTextView>(R.id.textViewWiFiDirectDesc)
                            .setText(R.string.wifi_direct_connected_desc)
                    }
                    WifiDirectState.Finished -> {
                        // The percentage is hidden before the dialog closes, and Processing makes
                        // it visible again for the next transfer.
                        view.findViewById<AppCompatTextView>(R.id.progress).visibility =
                            View.INVISIBLE
                        dialog.dismiss()
                    }
                    WifiDirectState.Disconnected -> {
                        dialog.dismiss()
                    }
                    WifiDirectState.AnotherProcessInProgress -> {
                        dialog.show()
                    }
                    WifiDirectState.Error -> {
                        dialog.dismiss()
                    }
                    else -> {
                    }
                }
            }
        }

        // Writes into the same progress view. For example, a value of 42 is passed as "42" to
        // R.string.percent.
        memoryViewModel.downloadProgress.observe(this) { progress ->
            view.findViewById<AppCompatTextView>(R.id.progress).text =
                getString(R.string.percent, progress.toString())
        }
    }

    /**
     * Collapses the FAB menu first. The chooser opens only when permission is granted, and the
     * chosen file goes to uploadFileWithWiFiDirect.
     */
    internal fun showFileChooserDialog() {
        rotateFabBackward()
        memoryViewModel.readExternalStoragePermission(this) { hasPermission ->
            if (hasPermission) {
                MaterialDialog(this)
                    .fileChooser(this) { _, file ->
                        memoryViewModel.uploadFileWithWiFiDirect(file)
                    }
                    .negativeButton(R.string.cancel)
                    .show()
            }
        }
    }

    private fun subscribeEvents() {
        // Any selection is cleared first; the FAB then expands the menu if it is collapsed and
        // collapses it otherwise.
        bottomIcon.setOnClickListener {
            memoryViewModel.disableSelection()

            if (expandableView.isCollapsed) {
                rotateFabForward()
            } else
                rotateFabBackward()
        }

        uploadFile.setOnClickListener {
            memoryViewModel.ifConnected { showFileChooserDialog() }
        }

        // The menu collapses only when connected, and newFolderClicked is then left to drive
        // showCreateFolderDialog.
        newFolder.setOnClickListener {
            memoryViewModel.ifConnected {
                rotateFabBackward()
                memoryViewModel.newFolderClicked()
            }
        }

        uploadImage.setOnClickListener {
            memoryViewModel.ifConnected {
                rotateFabBackward()
                memoryViewModel.uploadImage(this)
            }
        }
    }

    private fun showCreateFolderDialog() {
        // noAutoDismiss stops the buttons from closing the dialog by themselves, so both the
        // cancel handler and the input callback call dismiss directly. With allowEmpty false, an
        // empty name cannot be submitted.
        MaterialDialog(this).apply {
            cornerRadius(2.0f)
            title(R.string.dialog_title_create_folder)
            noAutoDismiss()
            negativeButton(R.string.dialog_button_cancel)
            positiveButton(R.string.dialog_button_create)
            negativeButton { dismiss() }
            input(hintRes = R.string.dialog_create_folder_hint, allowEmpty = false) { dialog, text ->
                memoryViewModel.createFolder(text.toString())
                dialog.dismiss()
            }
            show()

            // The keyboard's "done" action submits the folder name
            getInputField().setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clicking the positive button in code sends the keyboard submit through the
                    // same input callback and empty-name check.
                    getActionButton(WhichButton.POSITIVE).performClick()
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Turns the icon 135 degrees with an overshoot and expands the menu. Only dark mode changes
     * the tint to the accent colour; light mode keeps white.
     */
    private fun rotateFabForward() {
        ViewCompat.animate(bottomIcon)
            .rotation(135.0f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
        expandableView.expand(true)

        if (VoltermanUtils.getAppMode(this) == AppTheme.Dark) {
            bottomIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccentDM))
        }
    }

    /**
     * Reverses rotateFabForward and restores the theme's normal FAB tint; the file chooser, image
     * upload and new-folder paths call it too.
     */
    internal fun rotateFabBackward() {
        ViewCompat.animate(bottomIcon)
            .rotation(0.0f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()
        expandableView.collapse(true)
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> {
                bottomIcon.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
            }
            AppTheme.Dark -> {
                bottomIcon
                    .setColorFilter(
                        AttrUtils.getInstance().getColorFromAttr(
                            R.attr.pageTextColor,
                            this
                        )
                    )
            }
            else -> {
            }
        }
    }

    private fun getFileSize(size: Long): String {
        // Zero and negative sizes stop here, because log10 of zero is negative infinity and log10
        // of a negative value is NaN.
        if (size <= 0) return "0"
        // digitGroups is the floor of log base 1024. For 1,536 the ratio is 3.186 / 3.010 = 1.06,
        // so it is 1, and 1,536 / 1024 formats as "1.5". For 5,000,000 the ratio is 2.23, so it is
        // 2, giving "4.8". No unit is appended here.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        )
    }

    companion object {
        /**
         * Builds an Intent with this activity as its target, for callers that start the screen.
         */
        fun newIntent(context: Context): Intent =
            Intent(context, MemoryActivity::class.java)
    }
}
