// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors it would make for the ids of layout activity_memory.
package kotlinx.android.synthetic.main.activity_memory

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.github.chuross.library.ExpandableLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galtario.volterman2.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.toolbarLogo: ImageView get() = findViewById(R.id.toolbarLogo)
val Activity.selectionToolbar: Toolbar get() = findViewById(R.id.selectionToolbar)
val Activity.selectedItemsCount: TextView get() = findViewById(R.id.selectedItemsCount)
val Activity.itemsCount: TextView get() = findViewById(R.id.itemsCount)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.freeSizeLayout: LinearLayout get() = findViewById(R.id.freeSizeLayout)
val Activity.freeSize: TextView get() = findViewById(R.id.freeSize)
val Activity.filesList: RecyclerView get() = findViewById(R.id.filesList)
val Activity.emptyView: TextView get() = findViewById(R.id.emptyView)
val Activity.expandableView: ExpandableLayout get() = findViewById(R.id.expandableView)
val Activity.uploadFile: MaterialButton get() = findViewById(R.id.uploadFile)
val Activity.newFolder: MaterialButton get() = findViewById(R.id.newFolder)
val Activity.uploadImage: MaterialButton get() = findViewById(R.id.uploadImage)
val Activity.bottomIcon: FloatingActionButton get() = findViewById(R.id.bottomIcon)
