/*
 * Lists memory files and folders in a RecyclerView, each row showing a type icon, the name, an
 * optional readable size and a selection checkbox. The adapter keeps the file list and a
 * selection-mode flag and passes both, with the row position and two callbacks, into
 * ViewHolder.bind. setFiles and setSelectionMode each store their value and redraw all rows, so
 * switching mode shows or hides every checkbox at once. Row and icon taps go to clickListener and
 * checkbox taps to checkBoxStateChangeListener. The adapter never writes a file's selected flag
 * itself.
 */
package com.galtario.volterman2.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox
import com.galtario.volterman2.R
import com.galtario.volterman2.model.MemoryFileModel

import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

class MemoryFileAdapter(
    private var files: List<MemoryFileModel>,
    val context: Context,
    private val clickListener: (MemoryFileModel) -> Unit,
    private val checkBoxStateChangeListener: (MemoryFileModel) -> Unit
) :
    RecyclerView.Adapter<MemoryFileAdapter.ViewHolder>() {

    /**
     * Shared by all rows; it changes only through setSelectionMode, which rebinds everything.
     */
    private var isSelectionMode = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_memory, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(
            files[position],
            clickListener,
            isSelectionMode,
            position,
            checkBoxStateChangeListener
        )
    }

    override fun getItemCount(): Int {
        return files.size
    }

    fun setFiles(files: List<MemoryFileModel>) {
        this.files = files
        notifyDataSetChanged()
    }

    fun setSelectionMode(mode: Boolean) {
        isSelectionMode = mode
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val fileName = itemView.findViewById<AppCompatTextView>(R.id.fileName)
        private val icon = itemView.findViewById<AppCompatImageView>(R.id.icon)
        private val checkbox = itemView.findViewById<MaterialCheckBox>(R.id.checkbox)
        private val divider = itemView.findViewById<View>(R.id.divider)
        private val fileSize = itemView.findViewById<TextView>(R.id.fileSize)

        fun bind(
            file: MemoryFileModel,
            clickListener: (MemoryFileModel) -> Unit,
            isSelectionMode: Boolean,
            position: Int,
            checkBoxStateChangeListener: (MemoryFileModel) -> Unit
        ) {
            if (isSelectionMode) {
                checkbox.visibility = View.VISIBLE
            } else {
                checkbox.visibility = View.GONE
            }

            // The first row hides its divider so that a line only appears between rows.
            if (position == 0) {
                divider.visibility = View.GONE
            } else {
                divider.visibility = View.VISIBLE
            }

            if (file.isFolder) {
                icon.setImageResource(R.drawable.ic_memory_folder)
            } else {
                // Icons are chosen by exact, case-sensitive string match on type, so for example
                // "JPG" gets the unknown icon. Folders skip this check entirely.
                when (file.type) {
                    "jpg" -> icon.setImageResource(R.drawable.ic_memory_jpg)
                    "jpeg" -> icon.setImageResource(R.drawable.ic_memory_jpg)
                    "png" -> icon.setImageResource(R.drawable.ic_memory_png)
                    "doc" -> icon.setImageResource(R.drawable.ic_memory_doc)
                    "docx" -> icon.setImageResource(R.drawable.ic_memory_doc)
                    "pdf" -> icon.setImageResource(R.drawable.ic_memroy_pdf)
                    else -> icon.setImageResource(R.drawable.ic_memory_unknown)
                }
            }

            // A size of zero or less hides the size text instead of showing an empty or zero
            // value.
            if (file.size > 0) {
                fileSize.text = getFileSize(file.size)
                fileSize.visibility = View.VISIBLE
            } else {
                fileSize.visibility = View.GONE
            }

            fileName.text = file.name
            // The checkbox state comes from the model on every bind. A tap only notifies the
            // listener, so the model must be updated there, or the next rebind restores the old
            // state.
            checkbox.isChecked = file.selected
            checkbox.setOnClickListener {
                checkBoxStateChangeListener.invoke(file)
            }
            itemView.setOnClickListener { clickListener.invoke(file) }
            icon.setOnClickListener { clickListener.invoke(file) }
        }

        // Human-readable size in 1024-based units
        private fun getFileSize(size: Long): String {
            // log10 has no finite result for zero or negative sizes, so those values return early
            // before the unit calculation.
            if (size <= 0) return ""
            val units = arrayOf("B", "KB", "MB", "GB")
            // The unit index is the whole part of log base 1024. For 1536 bytes that is 1, and
            // 1536 / 1024 = 1.5 gives "1.5 KB". For 500 bytes the index is 0, giving "500 B". The
            // format keeps at most one decimal place.
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(
                size / 1024.0.pow(digitGroups.toDouble())
            ) + " " + units[digitGroups]
        }
    }

}
