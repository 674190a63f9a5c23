/*
 * Shows groups of local photos in a RecyclerView, one row per LocalPhotoItemModel, with up to four
 * thumbnail slots, the group's date and its photo count. The adapter holds the current list and
 * passes each item and the click callback to ViewHolder.bind. For each slot, bind either loads a
 * file thumbnail through Picasso or shows the see-more drawable. setImages swaps the whole list,
 * and tapping a row hands its item to the listener given at construction.
 */
package com.galtario.volterman2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.galtario.volterman2.R
import com.galtario.volterman2.model.LocalPhotoItemModel

import java.io.File

class LocalPhotosAdapter(private var imageList: List<LocalPhotoItemModel>,
                              private val clickListener: (LocalPhotoItemModel) -> Unit) : RecyclerView.Adapter<LocalPhotosAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_local_photo, parent, false))
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(imageList[position], clickListener)
    }


    /**
     * Looks up its six views once when the holder is created, so each bind only updates them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image1 = itemView.findViewById<AppCompatImageView>(R.id.image1LocalPhoto)
        private val image2 = itemView.findViewById<AppCompatImageView>(R.id.image2LocalPhoto)
        private val image3 = itemView.findViewById<AppCompatImageView>(R.id.image3LocalPhoto)
        private val image4 = itemView.findViewById<AppCompatImageView>(R.id.image4LocalPhoto)
        private val textViewImageCount = itemView.findViewById<AppCompatTextView>(R.id.textViewImagesCountLocalPhoto)
        private val textViewImageDate = itemView.findViewById<AppCompatTextView>(R.id.textViewDateLocalPhoto)

        fun bind(item: LocalPhotoItemModel, clickListener: (LocalPhotoItemModel) -> Unit) {

            // Every slot without a photo is set to the see-more drawable on each bind. Holders are
            // recycled, so a slot left untouched would keep its previous item's thumbnail, and a
            // pending load of the previous item is cancelled so it cannot overwrite the drawable.
            listOf(image2, image3, image4).forEach { Picasso.get().cancelRequest(it) }
            // The number of paths picks the layout. With 1 to 4 paths, each path fills its own
            // slot in order. With more than 4, only the first three are shown and the fourth slot
            // becomes see-more, so 7 paths give three thumbnails, a see-more slot and a count of
            // 7.
            when (item.paths.size) {
                1 -> {
                    loadImage(item.paths[0], image1)
                    image2.setImageResource(R.drawable.ic_camera_see_more)
                    image3.setImageResource(R.drawable.ic_camera_see_more)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
                2 -> {
                    loadImage(item.paths[0], image1)
                    loadImage(item.paths[1], image2)
                    image3.setImageResource(R.drawable.ic_camera_see_more)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
                3 -> {
                    loadImage(item.paths[0], image1)
                    loadImage(item.paths[1], image2)
                    loadImage(item.paths[2], image3)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
                4 -> {
                    loadImage(item.paths[0], image1)
                    loadImage(item.paths[1], image2)
                    loadImage(item.paths[2], image3)
                    loadImage(item.paths[3], image4)
                }

                else -> {
                    loadImage(item.paths[0], image1)
                    loadImage(item.paths[1], image2)
                    loadImage(item.paths[2], image3)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
            }

            textViewImageDate.text = item.displayDate
            // The count is the full number of paths, not the number of thumbnails visible.
            textViewImageCount.text = item.paths.size.toString()

            // The listener is set again on each bind so that a recycled row reports its current
            // item rather than the one it showed before.
            itemView.setOnClickListener { clickListener(item) }

        }

        /**
         * Decodes the image file from disk and scales it to 100 by 100 pixels before it is shown,
         * which keeps large photos from being displayed at full size in the small slots.
         */
        private fun loadImage(path: String, imageView: AppCompatImageView) {
            Picasso.get()
                .load(File(path))
                .resize(100, 100)
                .into(imageView)
        }

    }

    /**
     * Replaces the whole list and redraws every row, since no per-item change is worked out.
     */
    fun setImages(newList: List<LocalPhotoItemModel>) {
        this.imageList = newList
        notifyDataSetChanged()
    }
}
