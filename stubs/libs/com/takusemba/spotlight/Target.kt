// Stand-in for Spotlight's target (com.takusemba.spotlight): not served here; only the members the
// app calls. The anchor view the hole is cut around, the shape of the hole and the overlay view
// shown with it.
package com.takusemba.spotlight

import android.view.View
import com.takusemba.spotlight.shape.Shape

class Target private constructor(val anchor: View, val shape: Shape, val overlay: View) {

    class Builder {
        private var anchor: View? = null
        private var shape: Shape? = null
        private var overlay: View? = null

        fun setAnchor(anchor: View): Builder = apply { this.anchor = anchor }

        fun setShape(shape: Shape): Builder = apply { this.shape = shape }

        fun setOverlay(overlay: View): Builder = apply { this.overlay = overlay }

        fun build(): Target = Target(
            checkNotNull(anchor) { "A target needs an anchor" },
            checkNotNull(shape) { "A target needs a shape" },
            checkNotNull(overlay) { "A target needs an overlay" }
        )
    }
}
