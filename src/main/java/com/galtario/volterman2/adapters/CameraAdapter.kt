/*
 * Shows camera items in a RecyclerView, each row a grid of up to four thumbnail tiles plus a date
 * label and an optional image count. The adapter owns the current list and hands each item to
 * ViewHolder.bind. bind picks how many tiles to fill from the item's urls and loads them through
 * Picasso with the stored access token appended. setImageList swaps the whole list and redraws
 * every row, and a row tap passes its item back to the click listener given at construction.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.galtario.volterman2.R
import com.galtario.volterman2.model.CameraItemModel
import com.galtario.volterman2.utils.VoltermanUtils

class CameraAdapter(private val context: Context,
                    imageList: List<CameraItemModel>,
                    private val clickListener: (CameraItemModel) -> Unit
) : RecyclerView.Adapter<CameraAdapter.ViewHolder>() {

    /**
     * Held as a var so setImageList can replace it; the constructor argument only seeds it.
     */
    private var imageList: List<CameraItemModel> = imageList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_camera, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position comes from RecyclerView and lies below getItemCount, which reads this same
        // list.
        val item = imageList[position]
        holder.bind(context, item, clickListener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image1: AppCompatImageView = itemView.findViewById(R.id.image1)
        val image2: AppCompatImageView = itemView.findViewById(R.id.image2)
        val image3: AppCompatImageView = itemView.findViewById(R.id.image3)
        val image4: AppCompatImageView = itemView.findViewById(R.id.image4)
        private val textViewImageDate: AppCompatTextView = itemView.findViewById(R.id.textViewDate)
        private val textViewImageCount: AppCompatTextView = itemView.findViewById(R.id.textViewImagesCount)

        fun bind(context: Context,
                 cameraItemModel: CameraItemModel,
                 clickListener: (CameraItemModel) -> Unit) {
            // Each branch fills tiles in url order. Tiles without a url get the see-more drawable,
            // so a reused holder does not keep an earlier row's picture in them; an earlier row's
            // pending loads are cancelled first, and its count label is cleared.
            listOf(image2, image3, image4).forEach { Picasso.get().cancelRequest(it) }
            textViewImageCount.text = ""
            // The tile count follows urls.size: sizes 1 to 4 fill that many tiles, and any other
            // size goes to the else branch. An item with no urls would also land there, and its
            // urls[0] would throw, so every item needs at least one url.
            when(cameraItemModel.urls.size){
                1 ->{
                    loadImage(context, cameraItemModel.urls[0], image1)
                    image2.setImageResource(R.drawable.ic_camera_see_more)
                    image3.setImageResource(R.drawable.ic_camera_see_more)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
                2 ->{
                    loadImage(context, cameraItemModel.urls[0], image1)
                    loadImage(context, cameraItemModel.urls[1], image2)
                    image3.setImageResource(R.drawable.ic_camera_see_more)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
                3 ->{
                    loadImage(context, cameraItemModel.urls[0], image1)
                    loadImage(context, cameraItemModel.urls[1], image2)
                    loadImage(context, cameraItemModel.urls[2], image3)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                }
                4 ->{
                    loadImage(context, cameraItemModel.urls[0], image1)
                    loadImage(context, cameraItemModel.urls[1], image2)
                    loadImage(context, cameraItemModel.urls[2], image3)
                    loadImage(context, cameraItemModel.urls[3], image4)
                }
                else ->{
                    // More images than tiles: show three and a "see more" tile with the total count
                    loadImage(context, cameraItemModel.urls[0], image1)
                    loadImage(context, cameraItemModel.urls[1], image2)
                    loadImage(context, cameraItemModel.urls[2], image3)
                    image4.setImageResource(R.drawable.ic_camera_see_more)
                    // This is the only branch that fills the label. For 5 urls the tiles show urls
                    // 0 to 2 and the see-more tile, and the label shows whatever count holds; bind
                    // does not check it against urls.size.
                    textViewImageCount.text = cameraItemModel.count.toString()
                }
            }
            textViewImageDate.text = cameraItemModel.displayDate

            // The listener is replaced on every bind, so a reused row reports the item it now
            // shows rather than an earlier one.
            itemView.setOnClickListener {
                clickListener(cameraItemModel)
            }
        }

        /**
         * Adds the token from VoltermanUtils as a token query parameter and scales to 100x100
         * before display. Picasso loads asynchronously, so the tile fills after bind returns.
         */
        private fun loadImage(context: Context, url: String, imageView: AppCompatImageView){
            Picasso.get()
                .load(url + "?token=" + VoltermanUtils.getAccessToken(context))
                .resize(100, 100)
                .into(imageView)
        }
    }

    fun setImageList(newList: List<CameraItemModel>){
        // notifyDataSetChanged rebinds every visible row with no item-level diff, which is why
        // bind resets the tiles and the count label each time.
        imageList = newList
        notifyDataSetChanged()
    }
}
