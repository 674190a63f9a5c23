// Stand-in for Spotlight's circle (com.takusemba.spotlight): not served here; only the members the
// app calls. A round hole of the given radius in pixels.
package com.takusemba.spotlight.shape

import android.graphics.Path

class Circle(private val radius: Float) : Shape {
    override fun addTo(path: Path, centerX: Float, centerY: Float, progress: Float) {
        path.addCircle(centerX, centerY, radius * progress, Path.Direction.CW)
    }
}
