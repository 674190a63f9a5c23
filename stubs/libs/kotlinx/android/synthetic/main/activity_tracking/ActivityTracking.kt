// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors of layout activity_tracking for an Activity, named as the XML ids.
package kotlinx.android.synthetic.main.activity_tracking

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R
import com.galtario.volterman2.tracking.LabelProgressView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.mapAnimationView: ProgressBar get() = findViewById(R.id.mapAnimationView)
val Activity.topLoadingView: LinearLayout get() = findViewById(R.id.topLoadingView)
val Activity.progressView1: LabelProgressView get() = findViewById(R.id.progressView1)
val Activity.lastLocationView: LinearLayout get() = findViewById(R.id.lastLocationView)
val Activity.couldNotLocateDesc: TextView get() = findViewById(R.id.couldNotLocateDesc)
val Activity.viewLastLocation: MaterialButton get() = findViewById(R.id.viewLastLocation)
val Activity.refreshButton: MaterialButton get() = findViewById(R.id.refreshButton)
val Activity.viewFAQ: MaterialButton get() = findViewById(R.id.viewFAQ)
val Activity.direction: ImageView get() = findViewById(R.id.direction)
val Activity.directionLoadingView: ProgressBar get() = findViewById(R.id.directionLoadingView)
val Activity.tracking: ImageView get() = findViewById(R.id.tracking)
val Activity.trackingLoadingView: FrameLayout get() = findViewById(R.id.trackingLoadingView)
val Activity.trackingLoadingButton: ImageView get() = findViewById(R.id.trackingLoadingButton)
val Activity.dataLayout: LinearLayout get() = findViewById(R.id.dataLayout)
val Activity.addressLabel: TextView get() = findViewById(R.id.addressLabel)
val Activity.address: TextView get() = findViewById(R.id.address)
val Activity.address2: TextView get() = findViewById(R.id.address2)
val Activity.date: TextView get() = findViewById(R.id.date)
