// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors of layout fragment_dashboard2 for a Fragment (looked up in its
// view), named as the XML ids.
package kotlinx.android.synthetic.main.fragment_dashboard2

import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.galtario.volterman2.R
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

val Fragment.notificationWarningLayout: LinearLayout get() = view!!.findViewById(R.id.notificationWarningLayout)
val Fragment.turnOnNotifications: MaterialButton get() = view!!.findViewById(R.id.turnOnNotifications)
val Fragment.recyclerViewDevices: RecyclerView get() = view!!.findViewById(R.id.recyclerViewDevices)
val Fragment.recyclerViewIndicator: ScrollingPagerIndicator get() = view!!.findViewById(R.id.recyclerViewIndicator)
