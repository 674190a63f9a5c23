/*
 * Runs a screen of camera images whose views are driven by CameraViewModel. onCreate applies the
 * stored theme, creates the view model and subscribes observers for the progress bar, the item
 * counters, the toolbar mode, gallery navigation and a Wi-Fi Direct progress dialog. The toolbar
 * mode swaps between a default toolbar and a selection toolbar, and the back button asks the view
 * model before normal back handling runs. newIntent stores a download flag and an optional push
 * model as extras, onCreate passes them to cameraViewModel.onStart, and onDestroy calls onStop.
 */
package com.galtario.volterman2.camera

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.galtario.volterman2.R
import com.galtario.volterman2.model.PushNotificationModel
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.PhotoGalleryType
import com.galtario.volterman2.utils.ToolbarMode
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseActivity
import com.galtario.volterman2.wifiDirect.WifiDirectState
import kotlinx.android.synthetic.main.activity_camera.*

class CameraActivity : BaseActivity() {

    // Assigned in onCreate before any observer is registered; onBackPressed and onDestroy depend
    // on it being initialized.
    private lateinit var cameraViewModel: CameraViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views resolve their attributes from it.
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> setTheme(R.style.LightMode)
            AppTheme.Dark -> setTheme(R.style.DarkModeTheme)
        }
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.enter_slide_left, R.anim.exit_slide_left)
        setContentView(R.layout.activity_camera)
        // This is a companion flag shared by every instance; it stays true from here until
        // onDestroy.
        isOpen = true

        // The provider is scoped to this activity, so the same view model is returned after a
        // configuration change.
        cameraViewModel = ViewModelProvider(this)[CameraViewModel::class.java]
        setViewModel(cameraViewModel)
        cameraViewModel.setLifecycle(lifecycle)

        cameraViewModel.isLoading.observe(this) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
        }

        // A null mode is handled the same as Default.
        cameraViewModel.toolbarMode.observe(this) { mode ->
            when (mode) {
                ToolbarMode.Selection -> selectedActionBar()
                ToolbarMode.Default -> defaultActionBar()
                null -> defaultActionBar()
            }
        }

        cameraViewModel.totalCount.observe(this) { totalCount ->
            itemsCount.text = totalCount.toString()
        }

        cameraViewModel.selectedCount.observe(this) { selectedCount ->
            selectedItemsCount.text = selectedCount.toString()
        }

        // If the gallery is already the current destination it is popped first, so a second event
        // replaces the gallery instead of stacking another one on it.
        cameraViewModel.showImages.observe(this) { device ->
            if (findNavController(R.id.camera_nav_fragment).currentDestination?.id == R.id.nav_camera_gallery) {
                findNavController(R.id.camera_nav_fragment).navigateUp()
            }
            findNavController(R.id.camera_nav_fragment).navigate(
                ImagesGroupFragmentDirections.actionImagesToGallery(
                    PhotoGalleryType.Local.name, device
                )
            )
        }
        // Same flow as showImages, but the gallery opens with the LostMode type instead of Local.
        cameraViewModel.showLostModeImages.observe(this) { device ->
            if (findNavController(R.id.camera_nav_fragment).currentDestination?.id == R.id.nav_camera_gallery) {
                findNavController(R.id.camera_nav_fragment).navigateUp()
            }
            findNavController(R.id.camera_nav_fragment).navigate(
                ImagesGroupFragmentDirections.actionImagesToGallery(
                    PhotoGalleryType.LostMode.name, device
                )
            )
        }

        defaultActionBar()

        createAndSubscribeProgressDialog()

        // A pair is built only when a push model is present, and that model must have both
        // deviceId and folder set; otherwise pair stays null.
        var pair =
            intent?.extras?.getParcelable<PushNotificationModel>(EXTRA_PUSH)?.run {
                Pair(deviceId!!, folder!!)
            }
        // A missing download extra or missing extras are treated as false.
        cameraViewModel.onStart(intent?.extras?.getBoolean(EXTRA_DOWNLOAD) ?: false, pair)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // The system back runs only when handleBack returns true; false keeps the activity open.
        if (cameraViewModel.handleBack()) super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The exit animation is applied only when the activity is really finishing, not when it is
        // merely moved to the background.
        if (isFinishing) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
    }

    override fun onResume() {
        super.onResume()
        // The back icon is tinted again on every resume with the homeIconColor attribute:
        // BlendModeColorFilter on Q and above, the PorterDuff setColorFilter call below Q.
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                icon?.colorFilter = BlendModeColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(
                        R.attr.homeIconColor, this
                    ), BlendMode.SRC_ATOP
                )
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                icon?.setColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(
                        R.attr.homeIconColor, this
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        }
        supportActionBar?.setHomeAsUpIndicator(icon)
    }

    override fun onDestroy() {
        cameraViewModel.onStop()
        super.onDestroy()
        isOpen = false
    }

    fun setActivityTitle(title: Int) {
        supportActionBar?.setTitle(title)
    }

    private fun defaultActionBar() {
        selectionToolbar.visibility = View.GONE
        toolbar.visibility = View.VISIBLE
        // Restores the themed status bar color, replacing the accent color that selection mode
        // sets.
        window.statusBarColor = AttrUtils.getInstance()
            .getColorFromAttr(R.attr.statusBarBackgroundColor, this)
        // The default toolbar must be installed again as the support action bar, because selection
        // mode replaced it with selectionToolbar.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                icon?.colorFilter = BlendModeColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(
                        R.attr.homeIconColor, this
                    ), BlendMode.SRC_ATOP
                )
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                icon?.setColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }
        supportActionBar?.setHomeAsUpIndicator(icon)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        toolbarLogo.visibility = View.GONE
    }

    // Hides the default toolbar, makes selectionToolbar the action bar, tints its overflow icon
    // white and changes the status bar to the accent color.
    private fun selectedActionBar() {
        toolbar.visibility = View.GONE
        selectionToolbar.visibility = View.VISIBLE

        setSupportActionBar(selectionToolbar)
        selectionToolbar.overflowIcon?.setTint(ContextCompat.getColor(this, android.R.color.white))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // In selection mode the back arrow calls disableSelection instead of leaving the screen.
        findViewById<Toolbar>(R.id.selectionToolbar).setNavigationIcon(R.drawable.ic_back)
        findViewById<Toolbar>(R.id.selectionToolbar)
            .setNavigationOnClickListener {
                cameraViewModel.disableSelection()
            }

        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@CameraActivity, R.color.colorAccentDM)
        }
        // Copies the current total count into the view when entering selection mode, without
        // waiting for the next totalCount change.
        itemsCount.text = cameraViewModel.totalCount.value.toString()
    }

    //region WiFi Direct progress dialog
    private fun createAndSubscribeProgressDialog() {
        // The dialog is built once and reused by both observers below; it cannot be cancelled by
        // the user and is closed only by the Finished or Error states.
        val materialDialog =
            MaterialDialog(this)
                .customView(R.layout.wifi_direct_process_custom_view)
                .cancelOnTouchOutside(false)
                .cancelable(false)
                .noAutoDismiss()
                .cornerRadius(2f)


        // Connecting shows the dialog, and Connected and Processing only change its texts.
        // Processing also shows the percentage view, Finished hides it and dismisses the dialog,
        // and Error dismisses without hiding it. Any other state leaves the dialog unchanged.
        cameraViewModel.wifiDirectState.observe(this) { state ->
            when (state) {
                WifiDirectState.Connecting -> {
                    materialDialog.show()
                    materialDialog.getCustomView()
                        .findViewById<AppCompatTextView>(R.id.textViewWiFiDirectState)
                        .setText(R.string.wifi_direct_connecting_title)
                    materialDialog.getCustomView()
                        .findViewById<AppCompatTextView>(R.id.textViewWiFiDirectDesc)
                        .setText(R.string.wifi_direct_connecting_desc)
                }
                WifiDirectState.Connected -> {
                    materialDialog.getCustomView()
                        .findViewById<AppCompatTextView>(R.id.textViewWiFiDirectState)
                        .setText(R.string.wifi_direct_connected_title)
                    materialDialog.getCustomView()
                        .findViewById<AppCompatTextView>(R.id.textViewWiFiDirectDesc)
                        .setText(R.string.wifi_direct_connected_desc)
                }
                WifiDirectState.Processing -> {
                    materialDialog.getCustomView().findViewById<AppCompatTextView>(R.id.progress)
                        .apply {
                            visibility = View.VISIBLE
                        }
                    materialDialog.getCustomView()
                        .findViewById<AppCompatTextView>(R.id.textViewWiFiDirectState)
                        .setText(R.string.wifi_direct_processing_title)
                    materialDialog.getCustomView()
                        .findViewById<AppCompatTextView>(R.id.textViewWiFiDirectDesc)
                        .setText(R.string.wifi_direct_processing_desc)
                }
                WifiDirectState.Finished -> {
                    materialDialog.getCustomView().findViewById<AppCompatTextView>(R.id.progress)
                        .apply {
                            visibility = View.INVISIBLE
                        }
                    materialDialog.dismiss()
                }
                WifiDirectState.Error -> materialDialog.dismiss()
                else -> {
                }
            }
        }
        // Each progress value is formatted through R.string.percent; for example, 42 is passed in
        // as the string "42".
        cameraViewModel.downloadProgress.observe(this) { progress ->
            materialDialog.getCustomView().findViewById<AppCompatTextView>(R.id.progress)
                .apply {
                    text = getString(R.string.percent, progress.toString())
                }
        }
    }
    //endregion

    companion object {
        private const val EXTRA_DOWNLOAD = "CameraActivity.Download"
        private const val EXTRA_PUSH = "CameraActivity.Push"

        /**
         * Public and mutable, so other code can check whether this screen is currently open.
         */
        var isOpen = false

        /**
         * Both extras are always written: download defaults to false, and push may be a null
         * parcelable, which onCreate then reads as no push.
         */
        fun newIntent(
            context: Context, download: Boolean = false,
            push: PushNotificationModel? = null
        ) =
            Intent(context, CameraActivity::class.java).putExtra(EXTRA_DOWNLOAD, download)
                .putExtra(EXTRA_PUSH, push)
    }
}
