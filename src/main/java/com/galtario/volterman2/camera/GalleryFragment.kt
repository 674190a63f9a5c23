/*
 * Shows a three-column grid of photos passed in through navigation arguments, opens them in a
 * full-screen viewer, and runs download, share and delete on the selected photos. The
 * fragment-scoped GalleryViewModel holds the image list, the selection and the gallery type. The
 * activity-scoped CameraViewModel holds the toolbar's selection mode and the total and selected
 * counts. onCreate wires the two view models together, onCreateView registers the LiveData
 * observers, and onActivityCreated loads the images and builds the adapter those observers write
 * to. Menu items and viewer buttons only forward to the view models, whose LiveData results come
 * back through the observers.
 */
package com.galtario.volterman2.camera

import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.GalleryAdapter
import com.galtario.volterman2.model.ImageModel
import com.galtario.volterman2.utils.PhotoGalleryType
import com.galtario.volterman2.utils.ToolbarMode
import com.galtario.volterman2.view.BaseFragment
import java.io.File

class GalleryFragment : BaseFragment() {

    internal lateinit var galleryViewModel: GalleryViewModel
    private lateinit var cameraViewModel: CameraViewModel
    private lateinit var adapter: GalleryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        val photoGalleryViewModel =
            ViewModelProvider(this).get(GalleryViewModel::class.java)
        setViewModel(photoGalleryViewModel)

        galleryViewModel = vm()

        // Scoped to the activity, so this instance and its selection mode are shared with the
        // other fragments of the same activity.
        cameraViewModel =
            ViewModelProvider(requireActivity()).get(CameraViewModel::class.java)

        // Handing over the shared camera model lets the gallery model read and change selection
        // state.
        galleryViewModel.cameraViewModel = cameraViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        subscribeUI(view)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.gallery, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handled items return true to consume the click, and unknown items fall through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.menu_item_download -> {
            galleryViewModel.downloadSelectedImages(this)
            true
        }
        R.id.menu_item_share -> {
            galleryViewModel.shareSelectedImages(this)
            true
        }
        R.id.menu_item_delete -> {
            galleryViewModel.deleteSelectedImages()
            true
        }
        R.id.menu_item_select_all -> {
            galleryViewModel.select(true)
            true
        }
        R.id.menu_item_select -> {
            galleryViewModel.select()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Items are picked by position, so the first three entries of R.menu.gallery must be the
        // selection-only actions. They are hidden whenever selection mode is off.
        menu.getItem(0)?.isVisible = cameraViewModel.isSelectionMode()
        menu.getItem(1)?.isVisible = cameraViewModel.isSelectionMode()
        menu.getItem(2)?.isVisible = cameraViewModel.isSelectionMode()
        super.onPrepareOptionsMenu(menu)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            // valueOf throws IllegalArgumentException if dataType matches no PhotoGalleryType
            // constant.
            val type = PhotoGalleryType.valueOf(
                GalleryFragmentArgs.fromBundle(it).dataType
            )

            // Only LostMode and Local change the activity title, and any other type keeps the
            // current one.
            when (type) {
                PhotoGalleryType.LostMode -> {
                    (requireActivity() as CameraActivity).setActivityTitle(R.string.title_page_camera_lost_mode_photos)
                }
                PhotoGalleryType.Local -> {
                    (requireActivity() as CameraActivity).setActivityTitle(R.string.title_page_camera_local_photos)
                }
                else -> {
                }
            }

            // The images are loaded into the view model before the adapter exists. The adapter
            // then gets its contents through the imagesList observer, not from this call.
            galleryViewModel.onStart(GalleryFragmentArgs.fromBundle(it).images, type)

            // The first callback toggles the tapped item in selection mode and otherwise opens the
            // viewer at position i. The second turns selection mode on and selects the item, and
            // the third toggles the item directly.
            adapter = GalleryAdapter(emptyList(), type, requireContext(), { imageModel, i ->
                if (cameraViewModel.isSelectionMode())
                    galleryViewModel.toggleItem(imageModel)
                else
                    openPhotoViewer(i, imageModel.date)
            }, {
                cameraViewModel.enableSelection()
                galleryViewModel.selectItem(it)
            }
            ) {
                galleryViewModel.toggleItem(it)
            }

            requireView().findViewById<RecyclerView>(R.id.images).adapter = adapter
        }
    }

    private fun subscribeUI(view: View) {

        val rv = view.findViewById<RecyclerView>(R.id.images)
        // Three columns, scrolling vertically, not reversed.
        rv.layoutManager = GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false)

        // Each new list replaces the adapter's contents and, in selection mode, refreshes the
        // total and selected counts shown by the toolbar.
        galleryViewModel.imagesList.observe(viewLifecycleOwner, {
            adapter.setImages(it)
            if (cameraViewModel.isSelectionMode()){
                galleryViewModel.imagesList.value?.let {
                    cameraViewModel.setTotalCount(it.size)
                    cameraViewModel.setSelectedCount(galleryViewModel.getSelectedCount())
                }
            }
            // An empty list leaves the screen. For example, deleting the last remaining photo
            // navigates back.
            if(it.isEmpty()){
                requireActivity().onBackPressed()
            }
        })

        galleryViewModel.deleteConfirmation.observe(
            viewLifecycleOwner,
            {
                // The dialog appears only for a true value, and only the positive button starts
                // doDeletion. "No" closes the dialog without deleting.
                if (it) {
                    MaterialDialog(requireContext()).show {
                        title(R.string.dialog_title_alert)
                        message(R.string.dialog_content_delete_images)
                        positiveButton(R.string.yes)
                        negativeButton(R.string.no)
                        positiveButton {
                            galleryViewModel.doDeletion(this@GalleryFragment)
                        }
                    }
                }
            }
        )

        galleryViewModel.refreshGallery.observe(viewLifecycleOwner, {
            // Below Android Q the saved photos have to be rescanned so they show up in the media store
            if (it && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Builds the public Pictures directory path with a Volterman subfolder.
                val mediaDirString =
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).toString() + File.separator + "Volterman"
                val mediaDir = File(mediaDirString)
                if (mediaDir.exists()) {
                    // listFiles returns null when the path cannot be listed, and the safe calls
                    // then skip the scan.
                    mediaDir.listFiles()?.toList()?.map { file -> file.absolutePath }?.let {
                        if (it.isNotEmpty()) {
                            // Every file in the folder is rescanned, not just new ones. The
                            // completion callback ignores its path and URI.
                            MediaScannerConnection.scanFile(
                                requireContext(),
                                it.toTypedArray(),
                                null,
                                { _, _ -> })
                        }
                    }
                }
            }
        })

        // Entering Selection mode puts the adapter into edit mode and publishes the counts. Any
        // other mode clears the whole selection.
        cameraViewModel.toolbarMode.observe(viewLifecycleOwner, {
            adapter.setEditMode(it == ToolbarMode.Selection)
            if (cameraViewModel.isSelectionMode()) {
                galleryViewModel.imagesList.value?.let {
                    cameraViewModel.setTotalCount(it.size)
                    cameraViewModel.setSelectedCount(galleryViewModel.getSelectedCount())
                }
            } else {
                galleryViewModel.unSelectAll()
            }
        })
    }

    /**
     * initialPosition is the adapter position of the tapped image and indexes the same imagesList
     * snapshot the viewer is built from.
     */
    private fun openPhotoViewer(initialPosition: Int, date: String) {

        val overlayView: View =
            LayoutInflater.from(requireContext())
                .inflate(R.layout.photoviewer_top_custom_view, null, false)

        // The viewer receives the url of every image in the current list, in list order.
        val photoViewerDialog = StfalconImageViewer
            .Builder<String>(
                requireContext(),
                galleryViewModel.imagesList.value?.map { it.url },
                ImageLoader<String> { view, image ->
                    if (galleryViewModel.dataType == PhotoGalleryType.LostMode) {
                        Picasso.get().load(image).into(view)
                    } else {
                        Picasso.get().load(File(image)).into(view)
                    }
                }
            ).withStartPosition(initialPosition)
            .withBackgroundColorResource(android.R.color.black)
            .withOverlayView(overlayView)
            .show(true)

        overlayView.findViewById<AppCompatImageView>(R.id.imageViewCloseImageViewer)
            .setOnClickListener { photoViewerDialog.dismiss() }

        // Set once, from the date of the image that was tapped.
        overlayView.findViewById<AppCompatTextView>(R.id.displayDate).text = date

        overlayView.findViewById<AppCompatImageView>(R.id.share)
            .setOnClickListener {
                photoViewerDialog.dismiss()
                // currentPosition is read after dismiss, so the action targets the photo last
                // shown, even after swiping. selectItemOnly narrows the selection to that one
                // photo before sharing.
                galleryViewModel.selectItemOnly(photoViewerDialog.currentPosition())
                galleryViewModel.shareSelectedImages(this)
            }

        overlayView.findViewById<AppCompatImageView>(R.id.download)
            .setOnClickListener {
                photoViewerDialog.dismiss()
                // Uses the same single-photo selection step as share, then downloads.
                galleryViewModel.selectItemOnly(photoViewerDialog.currentPosition())
                galleryViewModel.downloadSelectedImages(this)
            }

        overlayView.findViewById<AppCompatImageView>(R.id.delete)
            .setOnClickListener {
                photoViewerDialog.dismiss()
                // Reduces the selection to the shown photo, then goes through the same delete path
                // as the menu item.
                galleryViewModel.selectItemOnly(photoViewerDialog.currentPosition())
                galleryViewModel.deleteSelectedImages()
            }
    }
}
