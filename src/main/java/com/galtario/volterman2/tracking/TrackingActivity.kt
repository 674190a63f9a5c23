/*
 * Shows a map screen with the phone's and the device's positions, optional direction and tracking
 * lines, and panels that switch with a tracking state held by TrackingViewModel. onCreate applies
 * the theme, wires the view model, registers listeners and observers, and requests the map
 * asynchronously. onMapReady stores the map and only then calls trackingViewModel.onStart(intent).
 * From then on, LiveData observers turn view-model values into panel visibility, markers,
 * polylines and progress, and click listeners pass user actions back to the view model. Markers
 * and polylines live in fields so later values move or replace them rather than add copies. A hint
 * tour, driven by HelpWrapper, may follow once a location panel appears.
 */
package com.galtario.volterman2.tracking

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.HelpWrapper
import com.galtario.volterman2.R
import com.galtario.volterman2.model.DeviceLocationModel
import com.galtario.volterman2.model.PositionModel
import com.galtario.volterman2.utils.AppTheme
import com.galtario.volterman2.utils.AttrUtils
import com.galtario.volterman2.utils.HintType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseActivity
import kotlinx.android.synthetic.main.activity_tracking.*
import kotlinx.android.synthetic.main.faq_custom_view.view.*

import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map to onMapReady.
 */
class TrackingActivity : BaseActivity(), OnMapReadyCallback {
    private lateinit var trackingViewModel: TrackingViewModel
    /**
     * Stays null until onMapReady runs, and every map call goes through ?., so map work attempted
     * earlier does nothing.
     */
    private var mMap: GoogleMap? = null
    /**
     * Set by the first zoomToFit call so the camera fits itself only once per activity instance;
     * later location updates leave the user's camera alone.
     */
    private var isZoomedAlready: Boolean = false
    /**
     * Both markers are created on the first location value that arrives with a map present, and
     * are only moved after that.
     */
    private var userMarker: Marker? = null
    private var voltermanMarker: Marker? = null
    /**
     * Each line is kept so it can be removed before a new one is added, which keeps at most one of
     * each kind on the map.
     */
    private var polylineTracking: Polyline? = null
    private var polylineDirection: Polyline? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the inflated layout and
        // the colour attributes read below resolve against the chosen mode.
        when (VoltermanUtils.getAppMode(this)) {
            AppTheme.Light -> {
                setTheme(R.style.LightMode)
            }
            AppTheme.Dark -> {
                setTheme(R.style.DarkModeTheme)
            }
        }
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.enter_slide_left, R.anim.exit_slide_left)
        setContentView(R.layout.activity_tracking)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        window.statusBarColor = AttrUtils.getInstance().getColorFromAttr(R.attr.statusBarBackgroundColor, this)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        // Below Android Q the arrow is tinted with a PorterDuff mode; from Q on,
        // BlendModeColorFilter is used, which needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            upArrow?.setColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
                    PorterDuff.Mode.SRC_ATOP)
        } else {
            upArrow?.colorFilter = BlendModeColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this), BlendMode.SRC_ATOP)
        }
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // The view model comes from ViewModelProvider, so it outlives configuration changes; it is
        // registered through setViewModel and read back typed through vm().
        val model = ViewModelProvider(this).get(TrackingViewModel::class.java)
        setViewModel(model)
        trackingViewModel = vm()
        trackingViewModel.setLifecycle(lifecycle)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady; until then mMap is null.
        mapFragment.getMapAsync(this)
        // Observers are registered before the map exists, so a marker or polyline value that fires
        // early adds nothing, because addMarker and addPolyline are reached through mMap?.
        subscribeEvents()
        subscribeUI()
    }

    override fun onResume() {
        super.onResume()
        trackingViewModel.onResume()
        // Repeats the up-arrow tinting from onCreate on every resume, building a fresh drawable
        // and setting it on the action bar again.
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            upArrow?.setColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this),
                    PorterDuff.Mode.SRC_ATOP)
        } else {
            upArrow?.colorFilter = BlendModeColorFilter(
                    AttrUtils.getInstance().getColorFromAttr(R.attr.homeIconColor, this), BlendMode.SRC_ATOP)
        }
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    override fun onStop() {
        super.onStop()
        trackingViewModel.onStop()
    }

    override fun onDestroy() {
        // Closes any hint overlay before the activity is torn down.
        HelpWrapper.finish()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home ->{
                // The toolbar's up arrow goes through onBackPressed, so the hint handling there
                // covers it too.
                onBackPressed()
                true
            }
            else ->super.onOptionsItemSelected(item)
        }
    }

    private fun subscribeEvents() {
        // The refresh, direction and both tracking listeners ignore taps while a hint overlay is
        // showing; the FAQ and last-location listeners do not check.
        refreshButton.setOnClickListener {
            if (HelpWrapper.isShowing()) {
                return@setOnClickListener
            }
            trackingViewModel.refresh()
        }
        viewFAQ.setOnClickListener {
            loadFAQ()
        }
        viewLastLocation.setOnClickListener {
            trackingViewModel.showLastLocation()
        }
        direction.setOnClickListener {
            if (HelpWrapper.isShowing()) {
                return@setOnClickListener
            }
            trackingViewModel.showDirection()
        }
        tracking.setOnClickListener {
            if (HelpWrapper.isShowing()) {
                return@setOnClickListener
            }
            trackingViewModel.toggleTracking()
        }
        // The loading button toggles tracking just like the tracking icon, so the action still
        // works while the spinner stands in for the icon.
        trackingLoadingButton.setOnClickListener {
            if (HelpWrapper.isShowing()) {
                return@setOnClickListener
            }
            trackingViewModel.toggleTracking()
        }
    }

    private fun subscribeUI() {
        // Each tracking state maps to one panel method; those methods set every relevant view's
        // visibility, so the last state to arrive decides the layout.
        trackingViewModel.trackingState.observe(this, Observer { state ->
            when (state) {
                TrackingState.Loading -> {
                    showLoadingView()
                }

                TrackingState.NotFoundLocation -> {
                    showNotFoundLocationView()
                }
                TrackingState.NotFoundLocation4Min -> {
                    showNotFoundLocation4MinView()
                }
                TrackingState.LastLocation -> {
                    showLastLocationView()
                }
                TrackingState.CurrentLocation -> {
                    showCurrentLocationView()
                }
            }
        })
        // Creates the phone marker on the first value and moves it afterwards. If the map is not
        // ready, addMarker is skipped, userMarker stays null, and the next value tries again.
        trackingViewModel.phoneLocation.observe(this, Observer { data ->
            data?.let {
                if (userMarker == null) {
                    userMarker = mMap?.addMarker(MarkerOptions().position(it.latLng).icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_user)))
                } else {
                    userMarker?.let { marker ->
                        marker.position = it.latLng
                    }
                }
            }
        })
        trackingViewModel.voltermanLocation.observe(this, Observer { data ->
            data?.let {
                if (voltermanMarker == null) {
                    // The icon is chosen only when the marker is created, from the state at that
                    // moment. A marker made in LastLocation keeps the last-location icon even if
                    // the state later becomes CurrentLocation, since only its position is updated.
                    voltermanMarker = if (trackingViewModel.trackingState.value == TrackingState.LastLocation) {
                        mMap?.addMarker(MarkerOptions().position(it.latLng).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_wallet_last)))
                    } else {
                        mMap?.addMarker(MarkerOptions().position(it.latLng).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_wallet)))
                    }
                } else {
                    voltermanMarker?.let { marker ->
                        marker.position = it.latLng
                    }
                }
                // Text fields refresh on every device location, but zoomToFit acts only on its
                // first call.
                updateData(it)
                zoomToFit()
            }
        })
        // A null value removes any existing direction line and shows the disabled icon, but only
        // if a line was there. A non-null value replaces the old line and shows the enabled icon.
        trackingViewModel.directionPolylineOptions.observe(this, Observer { poly ->
            if (poly == null) {
                if (polylineDirection != null) {
                    polylineDirection?.remove()
                    polylineDirection = null
                    direction.setImageResource(R.drawable.ic_direction_disable)
                }
            } else {
                if (polylineDirection != null) {
                    polylineDirection?.remove()
                    polylineDirection = null
                }
                polylineDirection = mMap?.addPolyline(poly)
                direction.setImageResource(R.drawable.ic_direction_enable)
            }
        })
        // Unlike the direction line, the tracking options are styled here before being drawn, and
        // a null value sets the disabled icon whether or not a line existed.
        trackingViewModel.trackingPolylineOptions.observe(this, Observer { poly ->
            if (poly == null) {
                if (polylineTracking != null) {
                    polylineTracking?.remove()
                    polylineTracking = null
                }
                tracking.setImageResource(R.drawable.ic_tracking_disable)
            } else {
                poly.color(ContextCompat.getColor(application, R.color.direction_color))
                poly.width(resources.getDimensionPixelSize(R.dimen.direction_width).toFloat())
                poly.geodesic(true)
                // Dash pattern in pixels: a 30 dash, a 20 gap, a 20 dash and a 20 gap, repeated
                // along the line.
                val pattern = arrayListOf<PatternItem>(
                        Dash(30f), Gap(20f), Dash(20f), Gap(20f)
                )
                poly.pattern(pattern)
                if (polylineTracking != null) {
                    polylineTracking?.remove()
                    polylineTracking = null
                }
                polylineTracking = mMap?.addPolyline(poly)
                tracking.setImageResource(R.drawable.ic_tracking_enable)
            }
            // Whenever a location panel is showing, any change to the tracking line ends the
            // tracking spinner and brings back the icon.
            if (trackingViewModel.trackingState.value == TrackingState.LastLocation || trackingViewModel.trackingState.value == TrackingState.CurrentLocation) {
                trackingLoadingView.visibility = View.GONE
                tracking.visibility = View.VISIBLE
            }
        })
        // While loading, the icon is swapped for a spinner. When loading ends, the icon is
        // restored only in the two location states, so the loading and not-found panels keep it
        // hidden.
        trackingViewModel.loadingDirection.observe(this, Observer { loading ->
            if (loading) {
                direction.visibility = View.GONE
                directionLoadingView.visibility = View.VISIBLE
            } else {
                if (trackingViewModel.trackingState.value == TrackingState.LastLocation || trackingViewModel.trackingState.value == TrackingState.CurrentLocation) {
                    direction.visibility = View.VISIBLE
                    directionLoadingView.visibility = View.GONE
                }
            }
        })
        trackingViewModel.loadingTracking.observe(this, Observer { loading ->
            if (loading) {
                tracking.visibility = View.GONE
                trackingLoadingView.visibility = View.VISIBLE
            } else {
                if (trackingViewModel.trackingState.value == TrackingState.LastLocation || trackingViewModel.trackingState.value == TrackingState.CurrentLocation) {
                    tracking.visibility = View.VISIBLE
                    trackingLoadingView.visibility = View.GONE
                }
            }
        })
        // The value is treated as elapsed seconds of a 240-second window, and the label shows what
        // remains as m:ss. For example, 75 gives 165, which is 2 minutes and 45 seconds, shown as
        // "2:45". Zero or less hides the progress view.
        trackingViewModel.min4ProgressValue.observe(this, Observer {
            if (it > 0) {
                val value = 240 - it
                val minutes = value / 60
                val seconds = value % 60
                progressView1.setLabelText(getString(R.string.minute_4_progress, String.format("%d:%02d", minutes, seconds)))
                progressView1.setProgress(it)
                progressView1.visibility = View.VISIBLE
            } else {
                progressView1.visibility = View.GONE
            }
        })
        trackingViewModel.progressValue.observe(this, Observer {
            progressBar.progress = it
        })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.uiSettings?.isMapToolbarEnabled = false
        // Restores the camera to the last position saved by the move listener below, if one was
        // saved.
        val position = VoltermanUtils.getMapLastPosition(this)
        if (position != null) {
            mMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(position.latitude, position.longitude), position.zoom))
        }
        // The camera position is saved on each move only while no tracking line is drawn, so
        // camera moves made while tracking are not stored.
        mMap?.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                if (trackingViewModel.trackingPolylineOptions.value == null) {
                    mMap?.let {
                        it.cameraPosition?.let { position ->
                            VoltermanUtils.setMapLastPosition(
                                    PositionModel(position.target.latitude, position.target.longitude, position.zoom), this@TrackingActivity)
                        }
                    }
                }
            }
        })
        // Gestures stay off until a not-found or location panel enables them.
        disableMap()
        // The view model is started only here, once mMap is set, and gets the launching intent,
        // which may carry EXTRA_NOT_FOUND.
        trackingViewModel.onStart(intent)
    }

    private fun showLoadingView() {
        // While loading, the map is locked and only the loading views are visible; every action
        // button is hidden.
        disableMap()
        topLoadingView.visibility = View.VISIBLE
        mapAnimationView.visibility = View.VISIBLE
        trackingLoadingView.visibility = View.VISIBLE
        dataLayout.visibility = View.GONE
        lastLocationView.visibility = View.GONE
        tracking.visibility = View.GONE
        refreshButton.visibility = View.GONE
        direction.visibility = View.GONE
        directionLoadingView.visibility = View.GONE
    }

    private fun showNotFoundLocationView() {
        // Unlike loading, the map can be explored here; only the last-location panel is shown.
        enableMap()
        topLoadingView.visibility = View.GONE
        mapAnimationView.visibility = View.GONE
        trackingLoadingView.visibility = View.GONE
        dataLayout.visibility = View.GONE
        tracking.visibility = View.GONE
        direction.visibility = View.GONE
        directionLoadingView.visibility = View.GONE
        refreshButton.visibility = View.GONE
        lastLocationView.visibility = View.VISIBLE
    }

    private fun showNotFoundLocation4MinView() {
        // Builds on the not-found panel, then adds the refresh button and swaps in the 240-second
        // description text.
        showNotFoundLocationView()
        refreshButton.visibility = View.VISIBLE
        couldNotLocateDesc.setText(R.string.label_could_not_locate_wallet_in_240_seconds_desc)
    }

    /**
     * Shared by both location states. The data panel and direction icon are shown, and the
     * tracking icon or its spinner follows loadingTracking.
     */
    private fun showLastLocationView() {
        enableMap()
        topLoadingView.visibility = View.GONE
        mapAnimationView.visibility = View.GONE
        trackingLoadingView.visibility = View.GONE
        directionLoadingView.visibility = View.GONE
        refreshButton.visibility = View.GONE
        lastLocationView.visibility = View.GONE

        dataLayout.visibility = View.VISIBLE
        direction.visibility = View.VISIBLE
        // The !! requires loadingTracking to hold a value by the time a location state is reached;
        // a null here throws.
        val trackInProgress = trackingViewModel.loadingTracking.value!!
        if (trackInProgress) {
            tracking.visibility = View.GONE
            trackingLoadingView.visibility = View.VISIBLE
        } else {
            tracking.visibility = View.VISIBLE
            trackingLoadingView.visibility = View.GONE
        }
        addressLabel.setText(R.string.label_tracking_last_location)
        if (trackingViewModel.showHints()) {
            // The hint is delayed by 500 ms. The Timer callback runs on the timer's own thread,
            // which is why initHints is posted back to the UI thread.
            val timer = Timer()
            // Hints touch views, so they are shown on the UI thread
            timer.schedule(500L) {
                runOnUiThread { initHints() }
            }
        }
    }

    private fun showCurrentLocationView() {
        // Reuses the last-location panel in full and only replaces the label text.
        showLastLocationView()
        addressLabel.setText(R.string.label_tracking_current_location)
    }

    private fun updateData(data: DeviceLocationModel) {
        address.text = data.address
        address2.text = data.address2
        date.text = data.currentDate
    }

    private fun disableMap() {
        mMap?.uiSettings?.isScrollGesturesEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = false
        mMap?.uiSettings?.isRotateGesturesEnabled = false
        mMap?.uiSettings?.isTiltGesturesEnabled = false
    }

    private fun enableMap() {
        mMap?.uiSettings?.isScrollGesturesEnabled = true
        mMap?.uiSettings?.isZoomGesturesEnabled = true
        mMap?.uiSettings?.isRotateGesturesEnabled = true
        mMap?.uiSettings?.isTiltGesturesEnabled = true
    }

    /**
     * Runs once per activity instance. The flag is set before the markers are checked, so a first
     * call with neither marker present still uses up the one automatic zoom.
     */
    private fun zoomToFit() {
        if (isZoomedAlready) {
            return
        }
        isZoomedAlready = true
        if (userMarker != null && voltermanMarker != null) {
            // With both markers, the camera fits a box around them with camera_zoom_width pixels
            // of padding. Otherwise it zooms to level 17 on the user marker, or on the device
            // marker if the user marker is missing.
            val bounds = LatLngBounds.Builder().include(userMarker?.position).include(voltermanMarker?.position).build()
            mMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, resources.getDimensionPixelSize(R.dimen.camera_zoom_width)))
        } else {
            userMarker?.let { marker ->
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 17f))
            } ?: voltermanMarker?.let { marker ->
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 17f))
            }
        }
    }

    private fun loadFAQ() {
        // Shows the FAQ in a dialog's web view with JavaScript enabled; the web view is made
        // visible only from onPageFinished.
        val dialog = MaterialDialog(this)
        dialog.cornerRadius(2f)
        dialog.customView(R.layout.faq_custom_view)
        dialog.negativeButton(R.string.dialog_button_close) { it.dismiss() }
        dialog.show()

        val view = dialog.getCustomView()
        view.FAQWebView.settings.javaScriptEnabled = true
        view.FAQWebView.loadUrl("https://vendor.example/faq/?mobile=1#question-4")
        view.FAQWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                // Reveal the page once it has loaded
                view.FAQWebView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns early if an overlay is already up, so repeated location states do not stack hints.
     * Targets are added tracking first, then direction. Continue on the tracking hint moves to the
     * next target; the other buttons close the tour and record HintType.Tracking.
     */
    internal fun initHints() {
        if (HelpWrapper.isShowing()) {
            return
        }
        val trackingRadius = resources.getDimensionPixelSize(R.dimen.tracking_radius).toFloat()
        val directionRadius = resources.getDimensionPixelSize(R.dimen.direction_radius).toFloat()
        // Passing a new FrameLayout as root attaches the inflated hint to it and returns that
        // FrameLayout. This keeps the XML layout params, and findViewById below searches inside
        // it.
        val trackingView = LayoutInflater.from(this).inflate(R.layout.tracking_hint_view, FrameLayout(this))
        val directionView = LayoutInflater.from(this).inflate(R.layout.direction_hint_view, FrameLayout(this))
        HelpWrapper.addTarget(tracking, trackingRadius, trackingView)
        HelpWrapper.addTarget(direction, directionRadius, directionView)
        calculatePosition(HintTypes.Tracking, tracking, trackingView.findViewById(R.id.arrowTracking))
        calculatePosition(HintTypes.Direction, direction, directionView.findViewById(R.id.arrowDirection))
        trackingView.findViewById<MaterialButton>(R.id.trackingContinueButton).setOnClickListener {
            HelpWrapper.next()
        }
        trackingView.findViewById<MaterialButton>(R.id.trackingSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(this, HintType.Tracking)
        }
        directionView.findViewById<MaterialButton>(R.id.directionContinueButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(this, HintType.Tracking)
        }
        directionView.findViewById<MaterialButton>(R.id.directionSkipButton).setOnClickListener {
            HelpWrapper.finish()
            HelpWrapper.setHintState(this, HintType.Tracking)
        }

        HelpWrapper.showHelp(this)
    }

    /**
     * Places the hint arrow up and to the left of the anchor's on-screen position: x is left minus
     * two thirds of the width, y is top minus a quarter of the height. For an anchor at (900,
     * 1500) that is 120 by 120, the arrow gets margins of 820 and 1470. The arrow's layout params
     * must be ConstraintLayout params, or the cast throws.
     */
    private fun calculatePosition(type: HintTypes, anchor: View, arrow: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // These starting values are always overwritten, because both enum cases assign x and y.
        var x = location[0]
        var y = location[1]
        when (type) {
            HintTypes.Tracking -> {
                x = (location[0] - (anchor.width * 2) / 3f).toInt()
                y = (location[1] - anchor.height / 4f).toInt()
            }
            HintTypes.Direction -> {
                x = (location[0] - (anchor.width * 2) / 3f).toInt()
                y = (location[1] - anchor.height / 4f).toInt()
            }
        }
        // set position
        val layoutParams = arrow.layoutParams as ConstraintLayout.LayoutParams
        // Only the left and top margins change; the right and bottom margins are kept.
        layoutParams.setMargins(x, y, layoutParams.rightMargin, layoutParams.bottomMargin)
        arrow.layoutParams = layoutParams
    }

    override fun onPause() {
        super.onPause()
        // The slide-back animation is applied only when the activity is really finishing, not when
        // it is merely paused.
        if (isFinishing) {
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
        }
    }

    override fun onBackPressed() {
        // While a hint is showing, back records the hint state and closes the overlay instead of
        // leaving the screen.
        if (HelpWrapper.isShowing()) {
            HelpWrapper.setHintState(this, HintType.Tracking)
            HelpWrapper.finish()
        } else {
            super.onBackPressed()
        }
    }

    enum class HintTypes {
        Tracking, Direction
    }

    companion object {
        /**
         * Intent extra key holding the boolean set by newIntent; the intent reaches the view model
         * through onStart.
         */
        const val EXTRA_NOT_FOUND: String = "Tracking.NotFound"
        /**
         * showNotFound defaults to false, so the extra is always present on intents built here.
         */
        fun newIntent(context: Context, showNotFound: Boolean = false): Intent {
            return Intent(context, TrackingActivity::class.java).putExtra(EXTRA_NOT_FOUND, showNotFound)
        }
    }
}
