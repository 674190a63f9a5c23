// Stand-in for Spotlight's shapes (com.takusemba.spotlight): not served here. A shape adds its
// outline, opened to the given fraction, around a centre point to the overlay's path.
package com.takusemba.spotlight.shape

import android.graphics.Path

interface Shape {
    fun addTo(path: Path, centerX: Float, centerY: Float, progress: Float)
}
