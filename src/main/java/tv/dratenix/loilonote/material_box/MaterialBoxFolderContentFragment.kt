/*
 * Shows the items of one material box folder as a list, and lets the user open, rename, delete,
 * move and copy them. A promise loader fetches the folder's contents, or the course home folder
 * when no folder argument was given. onLoadFinished puts the result into a MaterialBoxViewSource,
 * which the adapter reads from. Callbacks from header fragments and dialogs edit that same source
 * in place, notify the adapter and usually invalidate the source. An invalidated source makes
 * onActivityCreated restart the loader instead of reusing its cached result. The source is saved
 * in instance state, so it survives recreation; view references are dropped in onDestroyView.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.OnGoBackListener
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.IdManagerWithT
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderContents
import tv.dratenix.loilonote.model.MaterialBoxItem
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.util.IdManager
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

/**
 * Acts as the listener for the header fragments and for the dialogs it shows in its own child
 * fragment manager, so their results come back to the fragment that owns the list.
 */
class MaterialBoxFolderContentFragment: Fragment(),
  PromiseLoaderCallbacks<IdManagerWithT<MaterialBoxFolderContents>>,
  OnGoBackListener,
  MaterialBoxFolderHeaderToRenameFragment.OnInteractionListener,
  MaterialBoxFolderHeaderToDeleteFragment.OnInteractionListener,
  MaterialBoxFolderHeaderToCopyFragment.OnInteractionListener,
  MaterialBoxFolderHeaderToMoveFragment.OnInteractionListener,
  MaterialBoxRenameItemDialogFragment.OnRenameItemListener,
  MaterialBoxDeleteConfirmationDialogFragment.OnDeleteItemConfirmationListener,
  MaterialBoxDeleteProgressDialogFragment.OnDeleteItemListener,
  MaterialBoxMoveProgressDialogFragment.OnMoveItemListener,
  MaterialBoxCopyProgressDialogFragment.OnCopyItemListener,
  QueryDestinationDialogFragment.OnDestinationSelectListener
{
  // The receiver is looked up on the parent fragment first, then on the activity. If neither
  // implements it, the tap is dropped.
  interface OnFileClickedListener {
    fun onMaterialBoxFileClicked(file: MaterialBoxFile)
  }

  companion object {
    /**
     * Bundle key for the folder argument; the same arguments bundle is handed to every loader
     * start, so onCreateLoader reads it too.
     */
    private val FOLDER_TAG = createTag(this, "folder")
    private val SOURCE_TAG = createTag(this, "source")

    /**
     * A fragment created without this factory has no folder argument and loads the course home
     * folder instead.
     */
    fun newInstance(folder: MaterialBoxFolder): MaterialBoxFolderContentFragment {
      return MaterialBoxFolderContentFragment().also { self ->
        self.arguments = Bundle().apply {
          putParcelable(FOLDER_TAG, folder)
        }
      }
    }
  }

  // Null when the parent is not a PageHostFragment; page pushes and content reordering are then
  // skipped.
  private val pageHostFragment: PageHostFragment?
    get() = parentFragment as? PageHostFragment

  // Shared with the adapter: the adapter is built over this same instance, so source.load followed
  // by notifyDataSetChanged is enough to update the list.
  private var source: MaterialBoxViewSource? = null
  private var swipeRefreshLayout: SwipeRefreshLayout? = null
  private var recyclerView: RecyclerView? = null
  private var adapter: MaterialBoxItemAdapter? = null

  override fun onGoBack() {
    // Marks the data stale, so the next onActivityCreated restarts the loader rather than reusing
    // its old result.
    source?.invalidate()
  }

  override fun prepareDismiss() {
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Restores the saved source on recreation, or starts empty; after this the field is non-null
    // for the fragment's life.
    source = savedInstanceState?.getParcelable<MaterialBoxViewSource>(SOURCE_TAG)
      ?: MaterialBoxViewSource()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    outState.putParcelable(SOURCE_TAG, source)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_material_box_folder, container, false).apply {
      swipeRefreshLayout = findViewById(R.id.material_box_folder_swipe_refresh_layout)
      recyclerView = findViewById(R.id.material_box_folder_recycler_view)

      // Passes the generic motion event to the RecyclerView itself, then reports it as consumed so
      // it goes no further.
      recyclerView?.setOnGenericMotionListener { recyclerView, motionEvent ->
        recyclerView.onGenericMotionEvent(motionEvent)

        true
      }

      recyclerView?.layoutManager = LinearLayoutManager(this@MaterialBoxFolderContentFragment.context)

      if (source != null) {
        adapter = MaterialBoxItemAdapter(requireContext(), source!!)
      }

      recyclerView?.adapter = adapter

      adapter?.apply {
        // Every item callback first checks isResumed, so taps during transitions or after the
        // state is saved open no dialogs and push no pages.
        setOnFileClick { file ->
          if (isResumed) {
            (parentFragment as? OnFileClickedListener
              ?: activity as? OnFileClickedListener)?.apply {

              onMaterialBoxFileClicked(file)
            }
          }
        }
        setOnFolderClick { selectedFolder ->
          if (isResumed) {
            // A subfolder opens as a new page made of a header and a content fragment, both built
            // for the same folder.
            val topNextFragment = MaterialBoxFolderHeaderFragment.newInstance(selectedFolder)
            val bottomNextFragment = MaterialBoxFolderContentFragment.newInstance(selectedFolder)

            pageHostFragment?.goToNextPage(topNextFragment, bottomNextFragment)
          }
        }
        setOnRenameItemSelected { selectedItem ->
          if (isResumed) {
            // isFolder decides which dialog type to build, so each cast matches the item's real
            // class.
            if (selectedItem.item.isFolder()) {
              MaterialBoxRenameFolderDialogFragment.newInstance(selectedItem.item as MaterialBoxFolder).apply {
                show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
              }
            } else {
              MaterialBoxRenameFileDialogFragment.newInstance(selectedItem.item as MaterialBoxFile).apply {
                show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
              }
            }
          }
        }
        setOnDeleteItemSelected { selectedItem ->
          if (isResumed) {
            MaterialBoxDeleteConfirmationDialogFragment.newInstance(selectedItem).apply {
              show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
            }
          }
        }
        setOnMoveItemSelected { selectedItem ->
          if (isResumed) {
            // If there is no user session, no destination dialog is shown.
            this@MaterialBoxFolderContentFragment.drateNixApp?.userSession?.apply {
              QueryMoveToDialogFragment.newInstance(selectedItem, materialBoxDestinationRootFolder).apply {
                show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
              }
            }
          }
        }
        setOnCopyItemSelected { selectedItem ->
          if (isResumed) {
            this@MaterialBoxFolderContentFragment.drateNixApp?.userSession?.apply {
              QueryCopyToDialogFragment.newInstance(selectedItem, materialBoxDestinationRootFolder).apply {
                show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
              }
            }
          }
        }
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Detaching the adapter and layout manager before dropping the references lets the old view
    // hierarchy be released. The source is kept for the next view.
    recyclerView?.apply {
      adapter = null
      layoutManager = null
    }

    recyclerView = null
    adapter = null
    swipeRefreshLayout = null
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    swipeRefreshLayout?.apply {
      // Pull-to-refresh always restarts the loader, discarding any cached result.
      setOnRefreshListener {
        loaderManager.restartLoader(0, arguments, this@MaterialBoxFolderContentFragment)
      }
    }

    // restartLoader forces a fresh fetch after a local edit or a return from a deeper page.
    // initLoader reuses a running or finished loader, for example after rotation.
    if (source != null && source!!.isInvalidated) {
      loaderManager.restartLoader(0, arguments, this@MaterialBoxFolderContentFragment)
    } else {
      loaderManager.initLoader(0, arguments, this@MaterialBoxFolderContentFragment)
    }
  }

  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
    LoiLog.d("$transit, $enter, $nextAnim")

    // Open: the new page slides in from the right and the old one fades and shifts out left. Close
    // reverses this.
    return when (transit) {
      FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
        if (enter) {
          AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
        } else {
          AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
        }
      }
      FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
        if (enter) {
          AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
        } else {
          // On a close exit, the host is asked to reorder its page content before the slide-out
          // animation starts.
          pageHostFragment?.adjustPageContentOrder()

          AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
        }
      }
      FragmentTransaction.TRANSIT_NONE -> {
        // An exit with no transition and no explicit animation still gets the short stable
        // animation rather than vanishing at once.
        if (!enter && nextAnim == 0) {
          AnimationUtils.loadAnimation(context, R.anim.stable_short)
        } else {
          super.onCreateAnimation(transit, enter, nextAnim)
        }
      }
      else -> {
        super.onCreateAnimation(transit, enter, nextAnim)
      }
    }
  }

  //region Material Box Folder Contents Loader

  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<IdManagerWithT<MaterialBoxFolderContents>>> {
    // A missing folder argument selects the home-folder branch below.
    val folder = args?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)

    if (folder != null) {
      return createPromiseLoader<IdManagerWithT<MaterialBoxFolderContents>>(context) { loader ->
        val userSession = loader.context.drateNixApp.userSession
          ?: throw SignedOutException()

        userSession.promiseListMaterialBoxFolderContents(folder)
          .succeeded { params ->
            defer {
              // Each successful load pairs the listing with a fresh IdManager.
              IdManagerWithT(IdManager(), params.value)
            }
          }
      }
    } else {
      return createPromiseLoader<IdManagerWithT<MaterialBoxFolderContents>>(context) { loader ->
        promiseWhen { whenParams ->
          val userSession = loader.context.drateNixApp.userSession
            ?: throw SignedOutException()

          // The home branch first ensures course info, then lists the contents of the course's
          // material box root. A null root fails the load with NullPointerException.
          userSession.promiseEnsureCourseInfo().succeeded { courseParams ->
            val courseInfo = courseParams.value as PortableCourseInfo

            userSession.promiseListMaterialBoxHomeFolderContents(
              courseInfo.materialBoxRoot ?: throw NullPointerException()
            ).succeeded { params ->
              defer {
                IdManagerWithT(IdManager(), params.value)
              }
            }.get(courseParams)
          }.get(whenParams)
        }
      }
    }
  }

  override fun onLoadFinished(
    loader: Loader<Result<IdManagerWithT<MaterialBoxFolderContents>>>,
    data: Result<IdManagerWithT<MaterialBoxFolderContents>>
  ) {
    // Posted to the UI thread and re-checked there, so results arriving after removal or for a
    // cancelled load are dropped without touching views.
    postOnUi {
      // The error path only stops the spinner and posts the exception; the source keeps its
      // previous contents.
      if (isAdded && !data.cancelToken.isCanceled) {
        val exception = data.exception
        if (exception != null) {
          swipeRefreshLayout?.isRefreshing = false
          drateNixApp?.busPost(ExceptionEvent(exception))
        } else {
          val dataValue = data.value
          swipeRefreshLayout?.isRefreshing = false

          // Loading replaces the source's data; notifyDataSetChanged then redraws every row from
          // it.
          source?.load(dataValue)

          adapter?.notifyDataSetChanged()
        }
      }
    }
  }

  // The source keeps the last loaded data, so nothing has to be cleared here.
  override fun onLoaderReset(loader: Loader<Result<IdManagerWithT<MaterialBoxFolderContents>>>) {
    // Do nothing
  }

  //endregion

  //region Note Folder Header To Create New Folder Fragment

  fun checkFolderNameAndMakeUnique(folderName: StringBuilder) {
    // Edits the caller's builder in place. The name is left unchanged if the source is null or the
    // name is not already present; otherwise it is replaced by source.makeUniqueName's result.
    val source = this@MaterialBoxFolderContentFragment.source
    if (source != null) {
      if (source.isPresent(folderName.toString())) {
        val newTitle = source.makeUniqueName(folderName.toString())

        // Replaces the whole builder content, so the caller's reference now holds the unique name.
        folderName.replace(0, folderName.length, newTitle)
      }
    }
  }

  fun onNewFolderCreated(newFolder: MaterialBoxFolder) {
    // The new folder is shown at once from local data; the invalidate below makes the next
    // onActivityCreated refetch from the server.
    source?.insert(newFolder)

    adapter?.notifyDataSetChanged()

    source?.invalidate()
  }

  //endregion

  //region Material Box Folder Header to Rename Fragment

  override fun onMaterialBoxFolderHeaderToRenameStarted() {
    adapter?.apply {
      // Header mode flags change how the adapter presents rows, so every row is rebound after each
      // toggle.
      setRenaming(true)

      notifyDataSetChanged()
    }
  }

  override fun onMaterialBoxFolderHeaderToRenameStopped() {
    adapter?.apply {
      setRenaming(false)

      notifyDataSetChanged()
    }
  }

  //endregion

  //region Rename Item Dialog

  override fun onItemRenamed(newName: String, target: MaterialBoxItem) {
    // Same local-edit pattern as folder creation: update the source, redraw, then mark it stale
    // for a later reload.
    source?.renameItem(newName, target)

    adapter?.notifyDataSetChanged()

    source?.invalidate()
  }

  //endregion

  //region Material Box Folder Header to Delete Fragment

  override fun onMaterialBoxFolderHeaderToDeleteStarted() {
    adapter?.apply {
      setDeleting(true)

      notifyDataSetChanged()
    }
  }

  override fun onMaterialBoxFolderHeaderTODeleteStopped() {
    adapter?.apply {
      setDeleting(false)

      notifyDataSetChanged()
    }
  }

  //endregion

  //region Delete Item Confirmation Dialog

  override fun onDeleteItemConfirmed(targetViewItem: MaterialBoxViewItem?) {
    // A null target cannot be deleted; it is reported on the bus as a NullPointerException
    // instead.
    if (targetViewItem != null) {
      MaterialBoxDeleteProgressDialogFragment.newInstance(targetViewItem).apply {
        show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
      }
    } else {
      drateNixApp?.busPost(ExceptionEvent(NullPointerException()))
    }
  }

  override fun onDeleteItemSucceeded(target: MaterialBoxItem) {
    // The item is removed locally only after the delete dialog reports success.
    source?.removeItem(target)

    adapter?.notifyDataSetChanged()

    source?.invalidate()
  }

  //endregion

  //region Query Move To Dialog

  override fun onMoveDestinationSelected(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder) {
    MaterialBoxMoveProgressDialogFragment.newInstance(sourceItem, destinationFolder).apply {
      show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
    }
  }

  //endregion

  //region Material Box Folder Header to Move Fragment

  override fun onMaterialBoxFolderHeaderToMoveStarted() {
    adapter?.apply {
      setMoving(true)

      notifyDataSetChanged()
    }
  }

  override fun onMaterialBoxFolderHeaderToMoveStopped() {
    adapter?.apply {
      setMoving(false)

      notifyDataSetChanged()
    }
  }

  //endregion

  //region Move progress dialog

  override fun onMoveItemSucceeded(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder) {
    val currentFolder = this.getCurrentFolder()

    if (currentFolder != null) {
      // A moved item leaves this list only when the destination is a different folder. A move into
      // the current folder, or an unknown current folder, leaves the list as it is.
      if (destinationFolder.token != currentFolder.token) {
        source?.removeItem(sourceItem.item)

        adapter?.notifyDataSetChanged()

        source?.invalidate()
      }
    }
  }

  //endregion

  //region Query Copy To Dialog

  override fun onCopyDestinationSelected(sourceItem: MaterialBoxViewItem, destinationFolder: MaterialBoxFolder) {
    MaterialBoxCopyProgressDialogFragment.newInstance(sourceItem, destinationFolder).apply {
      show(this@MaterialBoxFolderContentFragment.childFragmentManager, null)
    }
  }

  //endregion

  //region Material Box Folder Header to Copy Fragment

  override fun onMaterialBoxFolderHeaderToCopyStarted() {
    adapter?.apply {
      setCopying(true)

      notifyDataSetChanged()
    }
  }

  override fun onMaterialBoxFolderHeaderToCopyStopped() {
    adapter?.apply {
      setCopying(false)

      notifyDataSetChanged()
    }
  }

  //endregion

  //region Copy progress dialog

  override fun onCopyItemSucceeded(destinationFolder: MaterialBoxFolder) {
    val currentFolder = this.getCurrentFolder()

    if (currentFolder != null) {
      // A copy only changes this list when it landed in the current folder, so only then is the
      // loader restarted for fresh contents.
      if (destinationFolder.token == currentFolder.token) {
        loaderManager.restartLoader(0, arguments, this@MaterialBoxFolderContentFragment)
      }
    }
  }

  //endregion

  override fun onNewFolderCreatedAtDestinationSelectDialog(newFolder: MaterialBoxFolder, location: MaterialBoxFolder) {
    val currentFolder = this.getCurrentFolder()

    if (currentFolder != null) {
      // A folder created from the destination picker is added here only if it was created inside
      // the folder this fragment shows.
      if (currentFolder.token == location.token) {
        onNewFolderCreated(newFolder)
      }
    }
  }

  private fun getCurrentFolder(): MaterialBoxFolder? {
    // With no folder argument, the current folder is the course's home folder, which is null when
    // the session or course info is missing.
    return arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)
      ?: drateNixApp?.userSession?.courseChannel?.courseInfo?.materialBoxRoot?.homeFolder
  }
}
