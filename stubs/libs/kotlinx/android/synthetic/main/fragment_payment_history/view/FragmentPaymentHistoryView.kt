// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which can't run
// from Maven: the view accessors it would make for the ids of layout fragment_payment_history.
package kotlinx.android.synthetic.main.fragment_payment_history.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.R

val View.recyclerViewPaymentHistory: RecyclerView get() = findViewById(R.id.recyclerViewPaymentHistory)
