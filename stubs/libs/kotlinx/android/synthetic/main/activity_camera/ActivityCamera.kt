// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors it would make for the ids of layout activity_camera.
package kotlinx.android.synthetic.main.activity_camera

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.galtario.volterman2.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbarLogo: ImageView get() = findViewById(R.id.toolbarLogo)
val Activity.selectionToolbar: Toolbar get() = findViewById(R.id.selectionToolbar)
val Activity.selectedItemsCount: TextView get() = findViewById(R.id.selectedItemsCount)
val Activity.itemsCount: TextView get() = findViewById(R.id.itemsCount)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
