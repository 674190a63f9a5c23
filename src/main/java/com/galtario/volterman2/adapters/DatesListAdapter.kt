/*
 * Lists camera items as dates with their image counts, one row per item, and tapping a row passes
 * its item to the click listener. setDates swaps the whole list and redraws every row.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.R
import com.galtario.volterman2.model.CameraItemModel

class DatesListAdapter(private var cameraItems: List<CameraItemModel>,
                       private val context: Context,
                       private val clickListener: (CameraItemModel) -> Unit
): RecyclerView.Adapter<DatesListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates with the adapter's context rather than parent.context, so the row takes that
        // context's theme.
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_date, parent, false)
        return ViewHolder(v, context)
    }

    override fun getItemCount(): Int {
        return cameraItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(cameraItems[position], clickListener)
    }

    fun setDates(cameras: List<CameraItemModel>){
        cameraItems = cameras
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View, var context: Context) : RecyclerView.ViewHolder(itemView) {

        private val name: TextView = itemView.findViewById(R.id.date)
        private val count: TextView = itemView.findViewById(R.id.imagesCount)

        fun bind(item: CameraItemModel, clickListener: (CameraItemModel) -> Unit) {
            name.text = item.displayDate
            // Shows item.count as stored, not the number of urls.
            count.text = item.count.toString()
            // Set on every bind so a recycled row reports the item it now shows.
            itemView.setOnClickListener {
                clickListener(item)
            }
        }

    }
}
