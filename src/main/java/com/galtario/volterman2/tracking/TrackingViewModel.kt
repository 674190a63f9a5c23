/*
 * Drives a tracking screen that shows the phone's own position and a position fetched from a
 * server, and picks between current, last and not-found states with a 30-second countdown. onStart
 * and onResume begin the flows: RxLocation updates give the phone's position, and the repository's
 * streams and a 2-second polling loop give server responses. Each response passes through
 * handleLocationResponse, which parses its time, reverse geocodes it and marks it stale after 60
 * s, and then through setVoltermanLocation. setVoltermanLocation updates the state, ends the
 * countdown and, while tracking is on, redraws a route from loadDirection. Background work lives
 * in compositeDisposable and reports to the screen through LiveData.postValue.
 */
package com.galtario.volterman2.tracking

import android.app.Application
import android.content.Intent
import android.location.Address
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.patloew.rxlocation.RxLocation
import com.galtario.volterman2.R
import com.galtario.volterman2.VoltermanRepository
import com.galtario.volterman2.model.DeviceLocationModel
import com.galtario.volterman2.model.NoInternetDialogModel
import com.galtario.volterman2.model.UnknownErrorDialogModel
import com.galtario.volterman2.services.GooglePrivateService
import com.galtario.volterman2.services.VoltermanPrivateService
import com.galtario.volterman2.services.responses.LocationResponse
import com.galtario.volterman2.utils.DirectionError
import com.galtario.volterman2.utils.HistoryLogUtils
import com.galtario.volterman2.utils.NoInternetException
import com.galtario.volterman2.utils.UnknownException
import com.galtario.volterman2.utils.VoltermanException
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.viewmodel.LoadableViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import androidx.core.content.ContextCompat

/**
 * compositeDisposable, simpleDialogMessage and mLifecycle come from LoadableViewModel.
 */
class TrackingViewModel(application: Application) : LoadableViewModel(application) {

    companion object {
        private val TAG = TrackingViewModel::class.java.simpleName
    }

    private val voltermanRepository =
            VoltermanRepository.getInstance()
    internal val rxLocation: RxLocation = RxLocation(application)
    /**
     * The settings check in loadUserLocation and the updates in loadPhoneLocation both use this
     * high-accuracy request, which asks for a fix every 5000 ms.
     */
    private val locationRequest: LocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(5 * 1000)

    /**
     * The public LiveData below reads this lazy at construction, so it holds Loading from the
     * start.
     */
    private val _trackingState by lazy {
        MutableLiveData(TrackingState.Loading)
    }
    val trackingState: LiveData<TrackingState> = _trackingState
    /**
     * Percent of the countdown done, computed as tick × 3.3 and truncated: tick 10 gives 33 and
     * tick 30 gives 99.
     */
    private val _progressValue by lazy {
        MutableLiveData<Int>()
    }
    val progressValue: LiveData<Int> = _progressValue
    /**
     * Mirrors each value of the repository's timer4Minute, forwarded in onResume.
     */
    private val _min4ProgressValue by lazy {
        MutableLiveData<Int>()
    }
    val min4ProgressValue: LiveData<Int> = _min4ProgressValue
    /**
     * Most recent server-derived model, fresh or stale. It is the fallback when a response fails,
     * and the countdown's end reads it to choose between showing it and NotFoundLocation.
     */
    internal var lastLocation: DeviceLocationModel? = null
    /**
     * True while a route request is running; toggleTracking refuses to start tracking during that
     * time.
     */
    private val _loadingDirection by lazy {
        MutableLiveData(false)
    }
    val loadingDirection: LiveData<Boolean> = _loadingDirection
    /**
     * Read with !! in several places, so its initial false matters. It also gates the polling loop
     * and the route redraw in setVoltermanLocation.
     */
    private val _loadingTracking by lazy {
        MutableLiveData(false)
    }
    val loadingTracking: LiveData<Boolean> = _loadingTracking
    private val _phoneLocation by lazy {
        MutableLiveData<DeviceLocationModel>()
    }
    val phoneLocation: LiveData<DeviceLocationModel> = _phoneLocation
    //address, latLng
    private val _voltermanLocation by lazy {
        MutableLiveData<DeviceLocationModel>()
    }
    val voltermanLocation: LiveData<DeviceLocationModel> = _voltermanLocation

    /**
     * Non-null only while the countdown runs; its doOnDispose sets it back to null.
     * setVoltermanLocation checks it to delay NotFoundLocation until the countdown ends.
     */
    private var timer30SecondDisposable: Disposable? = null
    private val _directionPolylineOptions by lazy {
        MutableLiveData<PolylineOptions>()
    }
    val directionPolylineOptions: LiveData<PolylineOptions> = _directionPolylineOptions
    private val _trackingPolylineOptions by lazy {
        MutableLiveData<PolylineOptions>()
    }
    val trackingPolylineOptions: LiveData<PolylineOptions> = _trackingPolylineOptions

    /**
     * Tick at which the countdown ends itself. onStart lowers it when the repository's timer has
     * already run.
     */
    private var timerSecondsCount = 30
    /**
     * Lets only the first location shown during this view model's life reach the history log.
     */
    private var logAdded = false
    /**
     * Set in onStop, so onResume restarts location work only after a real stop.
     */
    private var isStopped = false
    /**
     * Parses the server time after handleLocationResponse rebuilds it with a GMT-00:00 suffix, so
     * the value is read as UTC.
     */
    private val createdAtFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH)
    /**
     * Parses the date and local "HH:mm" that handleLocationResponse joins with '-'.
     */
    private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.ENGLISH)
    /**
     * Has no time zone set, so it formats in the device's default zone and turns the UTC instant
     * into local HH:mm.
     */
    private val createdAtTimeFormatter = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    /**
     * If the intent carries EXTRA_NOT_FOUND set to true, this skips the countdown and shows
     * NotFoundLocation4Min at once.
     */
    fun onStart(intent: Intent) {
        loadUserLocation()
        val extras = intent.extras
        if (extras == null ||
                extras.getBoolean(TrackingActivity.EXTRA_NOT_FOUND).not()
        ) {
            // No repository timer exists yet, so a full 30-tick countdown starts.
            if (voltermanRepository.timerDisposable == null) {
                start30SecondTimer()
            } else {
                // Treats the repository timer's value as ticks already spent. For example, 12
                // gives timerSecondsCount = 18, so the countdown ends at tick 18; any value above
                // 30 goes straight to NotFoundLocation.
                if (voltermanRepository.timer4Minute.value!! > 30) {
                    _trackingState.postValue(TrackingState.NotFoundLocation)
                } else {
                    timerSecondsCount = 30 - voltermanRepository.timer4Minute.value!!
                    start30SecondTimer()
                }
            }
            // Starts the repository's own tracking only if it is not already connected.
            if (voltermanRepository.isConnected().not()) {
                voltermanRepository.startLocationTracking(getApplication())
            }
        } else {
            _trackingState.postValue(TrackingState.NotFoundLocation4Min)
        }
    }

    /**
     * The 30-second countdown runs on while the screen is away: disposing it would post its
     * not-found result. The phone's location and tracking's polling stop and restart in onResume.
     */
    fun onStop() {
        // CompositeDisposable.delete takes the countdown out without disposing it, so the clear()
        // below leaves it running.
        timer30SecondDisposable?.let { compositeDisposable.delete(it) }
        // Disposes phone updates, polling, route requests and the repository subscriptions;
        // onResume adds them again.
        compositeDisposable.clear()
        isStopped = true
    }

    fun onResume() {
        // The first onResume after onStart skips this, because onStart has already loaded the
        // phone location.
        if (isStopped) {
            isStopped = false
            loadUserLocation()
            if (loadingTracking.value!!) startPeriodicLocationLoading()
        }
        // These subscriptions are cleared by onStop and added again here, one set per resume after
        // a stop.
        compositeDisposable.addAll(
                voltermanRepository.timer4Minute.subscribe {
                    _min4ProgressValue.postValue(it)
                },
                voltermanRepository.currentLocation.subscribe {
                    // A response that fails here first reaches setVoltermanLocation as a stale
                    // fallback through handleLocationResponse's doOnError. The error handler then
                    // shows the cached lastLocation.
                    handleLocationResponse(it).subscribe({ deviceLocationModel ->
                        setVoltermanLocation(deviceLocationModel)
                    }, {
                        lastLocation?.let { lastLocation ->
                            setVoltermanLocation(lastLocation)
                        }
                    })
                },
                voltermanRepository.lastLocation.subscribe {
                    // On success this only refreshes the cached fallback and does not change the
                    // screen.
                    handleLocationResponse(it).subscribe { deviceLocationModel ->
                        lastLocation = deviceLocationModel
                    }
                },
                voltermanRepository.isCurrentLocationFound.subscribe { isCurrentLocationFound ->
                    if (isCurrentLocationFound.not() && trackingState.value != TrackingState.CurrentLocation) {
                        _trackingState.postValue(TrackingState.NotFoundLocation4Min)
                    }
                })
    }

    /**
     * Returns to Loading and starts a new countdown, using the timerSecondsCount already set.
     */
    fun refresh() {
        _trackingState.postValue(TrackingState.Loading)
        start30SecondTimer()
    }

    /**
     * With network, shows the cached location as LastLocation. With no cache yet, it starts
     * polling and a new countdown to wait for one.
     */
    fun showLastLocation() {
        if (voltermanRepository.isNetworkAvailable) {
            if (lastLocation == null) {
                startPeriodicLocationLoading()
                refresh()
            } else {
                _trackingState.postValue(TrackingState.LastLocation)
                _voltermanLocation.postValue(lastLocation)
            }
        } else {
            simpleDialogMessage.postValue(NoInternetDialogModel())
        }
    }

    fun showHints(): Boolean {
        return VoltermanUtils.isTrackingHintsSkipped(getApplication()).not()
    }

    /**
     * Works as a toggle: a shown route is cleared; otherwise it needs both locations and turns
     * tracking off first, so the two route overlays are not shown together.
     */
    fun showDirection() {
        when {
            directionPolylineOptions.value != null -> {
                _directionPolylineOptions.postValue(null)
            }
            voltermanLocation.value != null && phoneLocation.value != null -> {
                // Here loadingTracking is true, so toggleTracking takes its first branch and
                // switches tracking off.
                if (loadingTracking.value!!) {
                    toggleTracking()
                }
                _loadingDirection.postValue(true)
                // Checks connectivity before asking for a route. loadingDirection returns to false
                // on every outcome: through doOnTerminate after the request, or directly when
                // offline or when the check fails.
                compositeDisposable.add(
                        ReactiveNetwork.checkInternetConnectivity().subscribeOn(Schedulers.io())
                                .subscribe({ isConnected ->
                                    if (isConnected) {
                                        compositeDisposable.add(
                                                loadDirection().subscribeOn(Schedulers.io())
                                                        .doOnTerminate {
                                                            _loadingDirection.postValue(false)
                                                        }
                                                        .subscribe({
                                                            _directionPolylineOptions.postValue(it)
                                                        }, {
                                                            // A failed route request leaves no route drawn.
                                                            _directionPolylineOptions.postValue(null)
                                                        })
                                        )
                                    } else {
                                        simpleDialogMessage.postValue(NoInternetDialogModel())
                                        _loadingDirection.postValue(false)
                                    }
                                }, {
                                    Log.e(TAG, "toggleDirection", it)
                                    _loadingDirection.postValue(false)
                                })
                )
            }
        }
    }

    /**
     * Switches tracking off and removes its polyline. Otherwise it switches on only when both
     * locations are known and no route request is running, and any route shown first is cleared.
     */
    fun toggleTracking() {
        when {
            loadingTracking.value!! -> {
                _loadingTracking.postValue(false)
                _trackingPolylineOptions.postValue(null)
            }
            voltermanLocation.value != null && phoneLocation.value != null -> {
                if (loadingDirection.value!!.not()) {
                    if (directionPolylineOptions.value != null) {
                        _directionPolylineOptions.postValue(null)
                    }
                    _loadingTracking.postValue(true)
                    startPeriodicLocationLoading()
                }
            }
        }
    }

    /**
     * Observable.interval emits tick 0 after one second, so with a count of 30 the countdown ends
     * at tick 30, about 31 s after the start. Any dispose runs doOnDispose: with no lastLocation
     * it posts NotFoundLocation, otherwise it passes lastLocation to setVoltermanLocation.
     */
    private fun start30SecondTimer() {
        _progressValue.postValue(0)
        timer30SecondDisposable =
                Observable.interval(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                        .doOnDispose {
                            timer30SecondDisposable = null
                            if (lastLocation == null) {
                                _trackingState.postValue(TrackingState.NotFoundLocation)
                            } else {
                                // When setVoltermanLocation itself disposed the timer, this nested
                                // call finds timer30SecondDisposable already null, so it does not
                                // loop.
                                setVoltermanLocation(lastLocation!!)
                            }
                        }
                        .subscribe {
                            val sec = it.toInt()
                            _progressValue.postValue(((sec) * 3.3).toInt())
                            // The countdown ends itself when the tick reaches timerSecondsCount.
                            if (sec == timerSecondsCount) {
                                timer30SecondDisposable?.dispose()
                            }
                        }
        timer30SecondDisposable?.let {
            compositeDisposable.add(it)
        }
    }

    /**
     * checkAndHandleResolution may prompt the user to change location settings. Phone updates
     * start only on true; false does nothing, and an error shows the unknown-error dialog.
     */
    private fun loadUserLocation() {
        compositeDisposable.add(
                rxLocation.settings().checkAndHandleResolution(locationRequest)
                        .subscribeOn(Schedulers.io())
                        .subscribe({
                            if (it) {
                                loadPhoneLocation()
                            }
                        }, {
                            simpleDialogMessage.postValue(UnknownErrorDialogModel())
                        })
        )
    }

    /**
     * Polls the server again 2 s after each successful response, but only while tracking is on.
     * Any error stops the loop. The response's handling and the wait are in compositeDisposable,
     * so clear() in onStop ends the loop.
     */
    internal fun startPeriodicLocationLoading() {
        compositeDisposable.add(getLocationFromServer()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // handleLocationResponse emits a single item and then completes, so the next
                    // poll is scheduled only after the model has reached setVoltermanLocation.
                    compositeDisposable.add(handleLocationResponse(it)
                            .doOnComplete {
                                if (loadingTracking.value!!) {
                                    // The flag is checked again when each response completes, so
                                    // switching tracking off ends the loop at the next response.
                                    compositeDisposable.add(Observable.timer(2000, TimeUnit.MILLISECONDS, Schedulers.io())
                                            .subscribe { startPeriodicLocationLoading() })
                                }
                            }
                            .subscribe({ deviceLocationModel ->
                                setVoltermanLocation(deviceLocationModel)
                            }, {
                                lastLocation?.let { lastLocation ->
                                    setVoltermanLocation(lastLocation)
                                }
                            }))
                }, {
                    lastLocation?.let { lastLocation ->
                        setVoltermanLocation(lastLocation)
                    }
                }))
    }

    /**
     * Each update is stamped with the current time and reverse geocoded. If geocoding fails,
     * doOnError still posts the bare coordinates with empty address texts, and the error then ends
     * the update stream.
     */
    private fun loadPhoneLocation() {
        compositeDisposable.add(
                rxLocation.location().updates(locationRequest)
                        .flatMap { location ->
                            Date().also {
                                it.time = Calendar.getInstance().timeInMillis
                            }.let { date ->
                                rxLocation.geocoding().fromLocation(location).toObservable()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .map {
                                            // The first text is the address's first comma piece,
                                            // and the second is built from the next pieces (see
                                            // getStringAddress).
                                            DeviceLocationModel(
                                                    getStringAddress(it, true),
                                                    getStringAddress(it, false),
                                                    LatLng(it.latitude, it.longitude),
                                                    date.toSimpleString(),
                                                    false
                                            )
                                        }
                                        .doOnError {
                                            setPhoneLocation(
                                                    DeviceLocationModel(
                                                            "",
                                                            "",
                                                            LatLng(
                                                                    location.latitude,
                                                                    location.longitude
                                                            ),
                                                            date.toSimpleString(),
                                                            false
                                                    )
                                            )
                                        }
                            }
                        }
                        .subscribeOn(Schedulers.io())
                        .subscribe({ deviceLocationModel ->
                            setPhoneLocation(deviceLocationModel)
                        }, {
                            // Subscribes again only while no phone location has been set; once one
                            // exists, a failed stream is not restarted.
                            if (phoneLocation.value == null) {
                                loadPhoneLocation()
                            }
                        })

        )
    }

    /**
     * Always posts the phone's position. When the repository is connected, the phone itself is
     * treated as the tracked location: the countdown ends, the coordinates are uploaded, the
     * screen shows CurrentLocation, the repository timer stops and history is logged.
     */
    internal fun setPhoneLocation(phoneLocation: DeviceLocationModel) {
        _phoneLocation.postValue(phoneLocation)
        if (voltermanRepository.isConnected()) {
            // Disposing runs the countdown's doOnDispose first. The posts below come after it, so
            // their values are the last ones delivered.
            timer30SecondDisposable?.dispose()
            sendPhoneLocationToServer(phoneLocation.latLng)
            _voltermanLocation.postValue(phoneLocation)
            _trackingState.postValue(TrackingState.CurrentLocation)

            voltermanRepository.timerDisposable?.dispose()
            addHistoryLog(phoneLocation)
        }
    }

    /**
     * Always caches the model. A fresh model is shown, ends both timers, sets CurrentLocation and
     * is logged. A stale one only posts NotFoundLocation, and only after the countdown has ended.
     */
    internal fun setVoltermanLocation(voltermanLocation: DeviceLocationModel) {
        lastLocation = voltermanLocation
        // True when the server fix is more than 60 s old, or for the fallback built when handling
        // a response fails.
        if (voltermanLocation.isLastLocation) {
            if (trackingState.value != TrackingState.NotFoundLocation && trackingState.value != TrackingState.NotFoundLocation4Min && trackingState.value != TrackingState.LastLocation) {
                // a not-found or last-location state already on screen is kept as it is
                if (timer30SecondDisposable == null) {
                    // While the countdown runs, the stale model waits. At its end doOnDispose
                    // passes lastLocation back here, the timer is now null, and NotFoundLocation
                    // is posted.
                    _trackingState.postValue(TrackingState.NotFoundLocation)
                }
            }
        } else {
            _voltermanLocation.postValue(voltermanLocation)
            timer30SecondDisposable?.dispose()
            timer30SecondDisposable = null
            _trackingState.postValue(TrackingState.CurrentLocation)
            addHistoryLog(voltermanLocation)
            voltermanRepository.timerDisposable?.dispose()
        }
        // While tracking, this redraws the route to the latest positions. The result is dropped if
        // tracking stopped in the meantime, and errors keep the previous polyline.
        if (loadingTracking.value!!) {
            compositeDisposable.add(loadDirection()
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        if (loadingTracking.value!!) {
                            _trackingPolylineOptions.postValue(it)
                        }
                    }, {

                    })
            )
        }
    }

    /**
     * The response body is ignored. NoInternetException and UnknownException become dialogs, and
     * any other error is dropped.
     */
    private fun sendPhoneLocationToServer(latLng: LatLng) {
        val voltermanPrivateService =
                VoltermanPrivateService(getApplication<Application>())
        compositeDisposable.add(voltermanPrivateService.sendPhoneLocationToServer(
                getApplication(),
                latLng.latitude,
                latLng.longitude
        ).subscribeOn(Schedulers.io())
                .subscribe({

                }, {
                    if (it is VoltermanException) {
                        if (it is NoInternetException) {
                            simpleDialogMessage.postValue(NoInternetDialogModel())
                        } else if (it is UnknownException) {
                            simpleDialogMessage.postValue(UnknownErrorDialogModel())
                        }
                    }
                }))
    }

    /**
     * Builds a new service per call and returns the Observable unsubscribed; callers choose the
     * scheduler.
     */
    private fun getLocationFromServer(): Observable<LocationResponse> {
        val voltermanPrivateService =
                VoltermanPrivateService(getApplication<Application>())
        return voltermanPrivateService.getLocationFromServer(getApplication())
    }

    /**
     * createdAt must contain 'T' and a later '.'; otherwise substring throws here, before the
     * returned Observable exists. For "…T14:05:09.123…", timeText is "14:05:09".
     */
    internal fun handleLocationResponse(response: LocationResponse): Observable<DeviceLocationModel> {
        val dateText =
                response.createdAt.substring(0, response.createdAt.indexOf('T'))
        val timeText =
                response.createdAt.substring(
                        response.createdAt.indexOf('T')
                                + 1,
                        response.createdAt.lastIndexOf('.')
                )
        val createdAtDate =
            createdAtFormatter.parse("$dateText $timeText GMT-00:00")
        // Age in milliseconds. For example, a fix created 90 s ago gives 90000, above 60000, so
        // the model is marked stale.
        val time = System.currentTimeMillis() - createdAtDate.time

        return Observable.fromArray(response)
                .map {
                    it.date = dateText
                    // timeText "14:05:09" has its last ':' at index 5, so substring keeps all five
                    // characters of the local "HH:mm". For example, 14:05 UTC in a UTC+2 zone
                    // becomes "16:05".
                    it.time = createdAtTimeFormatter.format(createdAtDate).run {
                        substring(0, timeText.lastIndexOf(':'))
                    }
                    // The date and local time are parsed again and turned into the display form
                    // "dd MMMM yyyy HH:mm".
                    val dateTime = dateTimeFormatter.parse("${it.date}-${it.time}")
                    it.currentDate = dateTime.toSimpleString()
                    // distance receives the age in whole seconds.
                    it.distance = (System.currentTimeMillis() - createdAtDate.time) / 1000
                    it
                }
                .flatMap {
                    // Reverse geocodes the server's coordinates; the model below takes its LatLng
                    // from the returned Address.
                    rxLocation.geocoding()
                            .fromLocation(
                                    it.location.latitude,
                                    it.location.longitude
                            ).subscribeOn(Schedulers.io())
                            .toObservable()
                }
                .map {
                    DeviceLocationModel(
                            getStringAddress(it, true),
                            getStringAddress(it, false),
                            LatLng(it.latitude, it.longitude),
                            response.currentDate, (time > 60 * 1000)
                    )
                }
                .subscribeOn(Schedulers.io())
                .doOnError {
                    // Runs before the subscriber's own error handler, and the error still goes on
                    // to it. It hands setVoltermanLocation a stale model with empty texts and the
                    // raw coordinates.
                    setVoltermanLocation(
                            DeviceLocationModel(
                                    "",
                                    "",
                                    LatLng(
                                            response.location.latitude,
                                            response.location.longitude
                                    ), "", isLastLocation = true
                            )
                    )
                }
    }

    /**
     * Reads both LiveData values when subscribed and fails with DirectionError if either is
     * missing. Each step of the first route adds its start and end points, so a point shared by
     * two steps is added twice.
     */
    internal fun loadDirection(): Observable<PolylineOptions> {
        return Observable.create<PolylineOptions> { emitter ->
            val volterman = voltermanLocation.value
            val phone = phoneLocation.value
            if (volterman != null && phone != null) {
                compositeDisposable.add(GooglePrivateService(getApplication()).getDirectionFromGoogle(
                        volterman.getLatLngString(),
                        phone.getLatLngString()
                ).map { direction ->
                    val options = PolylineOptions()
                    // An empty routes list throws inside map and reaches the emitter through the
                    // error branch.
                    for (leg in direction.routes[0].legs) {
                        for (step in leg.steps) {
                            options.add(
                                    LatLng(
                                            step.startLocation.lat,
                                            step.startLocation.lng
                                    )
                            )
                            options.add(
                                    LatLng(
                                            step.endLocation.lat,
                                            step.endLocation.lng
                                    )
                            )
                        }
                    }
                    // Colour, width and geodesic drawing are set only when the route has points.
                    if (options.points.size > 0) {
                        options.color(ContextCompat.getColor(getApplication(), R.color.direction_color))
                        options.width(getApplication<Application>().resources.getDimensionPixelSize(R.dimen.direction_width).toFloat())
                        options.geodesic(true)
                        options
                    } else {
                        null
                    }
                }.subscribeOn(Schedulers.io())
                        .subscribe({ polylineOptions ->
                            if (polylineOptions == null) {
                                emitter.onError(DirectionError())
                                emitter.onComplete()
                            } else {
                                emitter.onNext(polylineOptions)
                                emitter.onComplete()
                            }
                        }, {
                            emitter.onError(it)
                            emitter.onComplete()
                        }))
            } else {
                emitter.onError(DirectionError())
                emitter.onComplete()
            }
        }
    }

    /**
     * Every call after the first returns at once, whether the first location came from the phone
     * or from the server.
     */
    private fun addHistoryLog(deviceLocationModel: DeviceLocationModel) {
        if (logAdded) {
            return
        }
        logAdded = true
        // Logs the address text with the coordinates as "latitude,longitude".
        HistoryLogUtils(
                getApplication<Application>()
        ).logLocation(
                deviceLocationModel.address,
                "${deviceLocationModel.latLng.latitude},${deviceLocationModel.latLng.longitude}"
        )
    }

    /**
     * A null receiver formats the current time. A new formatter is made on each call, with English
     * month names.
     */
    internal fun Date?.toSimpleString(): String {
        val date = this ?: Date()
        return SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.ENGLISH).format(date)
    }

    /**
     * Joins the first two address lines and splits the result on commas. For "A, B, C, D" the
     * address is "A" and the other text is " B C" (pieces 2 and 3 joined, leading spaces kept);
     * missing pieces become "".
     */
    internal fun getStringAddress(address: Address, isAddress: Boolean): String {
        val parts = when {
            address.maxAddressLineIndex >= 1 -> {
                "${address.getAddressLine(0)}, ${address.getAddressLine(1)}"
            }
            address.maxAddressLineIndex == 0 -> {
                (address.getAddressLine(0))
            }
            else -> {
                ""
            }
        }.split(",")
        return if (isAddress) parts[0] else "${parts.getOrElse(1) { "" }}${parts.getOrElse(2) { "" }}"
    }

    /**
     * Keeps the given lifecycle in the parent's mLifecycle field.
     */
    override fun setLifecycle(lifecycle: Lifecycle) {
        mLifecycle = lifecycle
    }

}
