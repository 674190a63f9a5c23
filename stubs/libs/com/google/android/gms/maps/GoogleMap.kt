// Stand-in for Google Maps' GoogleMap (play-services-maps): see SupportMapFragment.kt. Only the
// members the app calls. Keeps the markers, polylines and camera position and draws them in a Web
// Mercator projection around the camera target; a camera move calls the move listener.
package com.google.android.gms.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class GoogleMap internal constructor(context: Context) {
    internal val view: View = MapView(context)
    internal val markers = mutableListOf<Marker>()
    internal val polylines = mutableListOf<Polyline>()
    private var cameraMoveListener: OnCameraMoveListener? = null

    /**
     * This view handles no touches, so these flags are only stored, while the library's map
     * follows the gestures they allow.
     */
    val uiSettings = UiSettings()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f)
        private set

    interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.positionFor(this)
        view.invalidate()
        cameraMoveListener?.onCameraMove()
    }

    /** Moves at once: there is no animation frame in between. */
    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also {
        markers.add(it)
        view.invalidate()
    }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also {
        polylines.add(it)
        view.invalidate()
    }

    internal fun remove(polyline: Polyline) {
        polylines.remove(polyline)
        view.invalidate()
    }

    /** The map's size in pixels; before layout, the screen's. */
    internal fun size(): PointF = if (view.width > 0 && view.height > 0) {
        PointF(view.width.toFloat(), view.height.toFloat())
    } else {
        view.resources.displayMetrics.let { PointF(it.widthPixels.toFloat(), it.heightPixels.toFloat()) }
    }

    internal val density: Float get() = view.resources.displayMetrics.density

    /** Screen position of [point] in pixels for the current camera. */
    private fun project(point: LatLng): PointF {
        // Tilt and bearing are ignored, so the drawing is flat and north up, unlike the library's
        // map.
        val scale = TILE_SIZE * density * 2.0.pow(cameraPosition.zoom.toDouble()).toFloat()
        val size = size()
        return PointF(
            size.x / 2 + (worldX(point.longitude) - worldX(cameraPosition.target.longitude)) * scale,
            size.y / 2 + (worldY(point.latitude) - worldY(cameraPosition.target.latitude)) * scale
        )
    }

    @SuppressLint("ViewConstructor")
    private inner class MapView(context: Context) : View(context) {
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

        init {
            // Plain ground stands where the library draws map tiles.
            setBackgroundColor(GROUND_COLOR)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            polylines.forEach { line ->
                val points = line.options.points
                if (points.isEmpty()) return@forEach
                val path = Path()
                points.forEachIndexed { i, latLng ->
                    val p = project(latLng)
                    if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                }
                linePaint.color = line.options.color
                linePaint.strokeWidth = line.options.width
                // Dot items are dropped, and a pattern not left with an even count of two or more
                // draws solid, while the library also draws dots.
                val intervals = line.options.pattern?.mapNotNull {
                    when (it) {
                        is Dash -> it.length
                        is Gap -> it.length
                        else -> null
                    }
                }
                linePaint.pathEffect = intervals?.takeIf { it.size >= 2 && it.size % 2 == 0 }
                    ?.let { DashPathEffect(it.toFloatArray(), 0f) }
                canvas.drawPath(path, linePaint)
            }
            markers.forEach { marker ->
                val icon = marker.icon?.let { ContextCompat.getDrawable(context, it.resourceId) } ?: return@forEach
                val p = project(marker.position)
                // The icon's bottom centre sits on the position.
                val w = icon.intrinsicWidth.coerceAtLeast(1)
                val h = icon.intrinsicHeight.coerceAtLeast(1)
                icon.setBounds((p.x - w / 2f).toInt(), (p.y - h).toInt(), (p.x + w / 2f).toInt(), p.y.toInt())
                icon.draw(canvas)
            }
        }
    }

    internal companion object {
        const val TILE_SIZE = 256f
        const val MIN_ZOOM = 2f
        const val MAX_ZOOM = 21f
        val GROUND_COLOR = Color.rgb(0xEE, 0xEA, 0xDF)

        /** Web Mercator position in 0..1 of the world's width. */
        fun worldX(longitude: Double): Float = ((longitude + 180.0) / 360.0).toFloat()

        fun worldY(latitude: Double): Float {
            val tangent = tan(PI / 4 + Math.toRadians(latitude) / 2)
            return (0.5 - ln(tangent) / (2 * PI)).toFloat()
        }
    }
}
