/*
 * Shows camera images in two grids, one built from the lost-mode server response and one from
 * local folders on the device, each with a total image count. Tapping a folder or a count panel
 * opens the gallery screen. onCreate gets the fragment's view model, links it to the
 * activity-scoped CameraViewModel, and builds both adapters with their click callbacks.
 * onCreateView inflates the layout, and subscribeUI sets up the grids, the LiveData observers and
 * the click listeners. onActivityCreated attaches the adapters and starts the view model, which is
 * started again on every resume and stopped in onDestroy.
 */
package com.galtario.volterman2.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtario.volterman2.R
import com.galtario.volterman2.adapters.CameraAdapter
import com.galtario.volterman2.adapters.LocalPhotosAdapter
import com.galtario.volterman2.model.CameraItemModel
import com.galtario.volterman2.model.LocalPhotoItemModel
import com.galtario.volterman2.services.LocalPhotosService
import com.galtario.volterman2.services.responses.ImagesResponse
import com.galtario.volterman2.utils.PhotoGalleryType
import com.galtario.volterman2.utils.VoltermanUtils
import com.galtario.volterman2.view.BaseFragment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This fragment shows the list of images separated by groups
 */
class ImagesGroupFragment : BaseFragment() {

  private lateinit var imagesGroupViewModel: ImagesGroupViewModel

  private lateinit var lostModeAdapter: CameraAdapter
  private lateinit var localModeAdapter: LocalPhotosAdapter

  // used to decode date from server image to the proper format
  private val fromDateFormatter = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
  private val fromLocalDateFormatter = SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH)
  // used to format date to the proper view
  private val toDateFormatter = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    imagesGroupViewModel = ViewModelProvider(this).get(ImagesGroupViewModel::class.java)
    setViewModel(imagesGroupViewModel)
    // Init view model and make it shared within CameraActivity
    imagesGroupViewModel.cameraViewModel =
      ViewModelProvider(requireActivity())
        .get(CameraViewModel::class.java)

    // Init adapter and passing item click listener to navigate to the gallery
    lostModeAdapter = CameraAdapter(
      requireContext(),
      listOf(),
      { folder ->
        val folderImages = imagesGroupViewModel.getFolderImages(folder)
        // The gallery type travels as the enum's name string, which becomes the "dataType"
        // argument, together with the images of the tapped folder only.
        findNavController().navigate(
          ImagesGroupFragmentDirections.actionImagesToGallery(
            PhotoGalleryType.LostMode.name,
            folderImages
          )
        )
      }
    )

    // Init adapter and passing item click listener to navigate to the gallery
    localModeAdapter = LocalPhotosAdapter(
      listOf(),
      { folder ->
        val localFolderImages = imagesGroupViewModel.getLocalFolderImages(folder)
        findNavController().navigate(
          ImagesGroupFragmentDirections.actionImagesToGallery(
            PhotoGalleryType.Local.name,
            localFolderImages
          )
        )
      }
    )
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    val view = inflater.inflate(R.layout.fragment_images_group, container, false)

    subscribeUI(view)

    return view
  }

  /**
   * The adapters were created in onCreate with empty lists. They get their contents later from the
   * observers in subscribeUI through setImageList and setImages.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // set adapters
    requireView().findViewById<RecyclerView>(R.id.recyclerViewLostMode)
      .adapter = lostModeAdapter
    requireView().findViewById<RecyclerView>(R.id.recyclerViewLocalMode)
      .adapter = localModeAdapter

    // setting up View Model
    imagesGroupViewModel.onStart()
    // set app toolbar title
    requireActivity().setTitle(R.string.title_page_camera)
  }

  override fun onResume() {
    super.onResume()
    // set app toolbar title
    (requireActivity() as CameraActivity)
      .setActivityTitle(R.string.title_page_camera)
    // This call repeats the one in onActivityCreated, so on first display the view model's onStart
    // runs twice: once at activity creation and once on resume.
    imagesGroupViewModel.onStart()
  }

  override fun onDestroy() {
    // onStop is called before super.onDestroy, while the view model is still reachable through
    // this fragment.
    imagesGroupViewModel.onStop()
    super.onDestroy()
  }

  /**
   * Both grids use three columns. The layout managers are set here on the freshly inflated view,
   * before the adapters are attached.
   */
  private fun subscribeUI(view: View) {
    // RecyclerView setup
    view.findViewById<RecyclerView>(R.id.recyclerViewLostMode)
      .layoutManager = GridLayoutManager(requireContext(), 3)

    view.findViewById<RecyclerView>(R.id.recyclerViewLocalMode)
      .layoutManager = GridLayoutManager(requireContext(), 3)


    // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed,
    // even though the fragment itself may live on.
    imagesGroupViewModel.lostModeImages
      .observe(
        viewLifecycleOwner,
      ) { imagesResponse ->
        imagesResponse?.let {
          val converted = arrayListOf<CameraItemModel>()
          var totalImageQuantity = 0;
          // Each key is a date string in MM/dd/yyyy form and becomes one folder tile holding its
          // image list. For example, two keys with 4 and 2 images give two tiles and a header
          // total of 6.
          imagesResponse.images.keys.forEach { date ->
            imagesResponse.images[date]?.let { imageItems ->
              val formattedDate = convertDate(date)
              val imagesCount = imageItems.size
              // The list is cast to ArrayList<String>, so any other list implementation would fail
              // here with ClassCastException.
              converted.add(CameraItemModel(date, formattedDate, imagesCount, imageItems as ArrayList<String>))
              totalImageQuantity += imageItems.size
            }

          }
          lostModeAdapter.setImageList(converted)

          view.findViewById<AppCompatTextView>(R.id.textViewLostModeImageCount)
            .text = totalImageQuantity.toString()
        }
      }

    imagesGroupViewModel.localModeImages
      .observe(
        viewLifecycleOwner,
      ) { localFoldersWithImages ->
        localFoldersWithImages?.let {
          // Only the keys of localModeImages are used, and the actual files are re-read from disk.
          // If no device is selected, neither the grid nor the count is updated.
          val device =
            VoltermanUtils.getSelectedDevice(requireContext())
          device?.let {
            val localPhotosService =
              LocalPhotosService(requireContext())
            val dir = localPhotosService.getDirForDevice(it)
            val converted = arrayListOf<LocalPhotoItemModel>()
            var totalLocalImagesQuantity = 0
            localFoldersWithImages.keys.forEach { date ->
              val images = arrayListOf<String>()
              // listFiles returns null when the folder is missing or is not a directory. Such
              // folders, and empty ones, get no tile and add nothing to the total.
              val imgs = File(dir, date).listFiles()
              imgs?.forEach { file ->
                images.add(file.absolutePath)
              }
              if (imgs != null && imgs.isNotEmpty()) {
                totalLocalImagesQuantity += imgs.size
                val formattedDate = convertLocalDate(date)
                converted.add(
                  LocalPhotoItemModel(formattedDate, images)
                )
              }
            }
            localModeAdapter.setImages(converted)
            view.findViewById<AppCompatTextView>(R.id.textViewLocalModeImageCount).text =
              totalLocalImagesQuantity.toString()
          }
        }
      }

    // setting up view click listener to open a gallery
    view.findViewById<RelativeLayout>(R.id.view)
      .setOnClickListener {
        // The gallery opens only when the lost-mode response holds at least one date group;
        // otherwise the tap is ignored.
        val value = imagesGroupViewModel.lostModeImages.value // check if images are available
        if (value != null && value.images.isNotEmpty()) {
          val allCameraImages = imagesGroupViewModel.getAllCameraImages()
          findNavController().navigate(
            ImagesGroupFragmentDirections.actionImagesToGallery(
              PhotoGalleryType.LostMode.name,
              allCameraImages
            )
          )
        }
      }

    // setting up view click listener to open a gallery
    view.findViewById<RelativeLayout>(R.id.localCountView)
      .setOnClickListener {
        val value = imagesGroupViewModel
          .localModeImages.value // check if images are available
        // The check looks only at folder keys, so the gallery can still open when every folder on
        // disk is empty.
        if (value != null && value.isNotEmpty()) {
          val allLocalFolderImages =
            imagesGroupViewModel.getAllLocalFolderImages()
          findNavController().navigate(
            ImagesGroupFragmentDirections.actionImagesToGallery(
              PhotoGalleryType.Local.name,
              allLocalFolderImages
            )
          )
        }
      }
  }

  /**
   * This function used to convert date to more convenient view
   */
  private fun convertDate(date: String): String {
    // A key that does not match MM/dd/yyyy makes parse throw ParseException, which is not caught
    // here.
    val d: Date = fromDateFormatter.parse(date)!!
    return toDateFormatter.format(d)
  }

  /**
   * This function used to convert date to more convenient view
   */
  private fun convertLocalDate(date: String): String {
    // Local folder names are expected as day, full English month name and year joined by hyphens.
    // The result uses the same parts separated by spaces.
    val d: Date = fromLocalDateFormatter.parse(date)!!
    return toDateFormatter.format(d)
  }
}
