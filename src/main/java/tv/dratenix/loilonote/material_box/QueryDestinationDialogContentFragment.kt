package tv.dratenix.loilonote.material_box

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.OnGoBackListener
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderContents
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader

/**
 * Content page of a destination picker: lists the folders of one material box folder (the home
 * folder when none is given), opens a sub-folder as the next page, creates folders from the first
 * row, and reports the page's folder when the footer button is pressed.
 */
class QueryDestinationDialogContentFragment : Fragment(),
        PromiseLoaderCallbacks<MaterialBoxFolderContents>,
        OnGoBackListener,
        QueryDestinationDialogFooterFragment.OnFooterListener,
        MaterialBoxCreateNewFolderDialogFragment.OnCreateNewFolderListener {
    /**
     * Looked up on the parent fragment first, then on the activity.
     */
    interface OnDestinationSelectListener {
        fun onNewFolderCreated(newFolder: MaterialBoxFolder, location: MaterialBoxFolder)
        fun onDestinationSelected(folder: MaterialBoxFolder)
        fun onDestinationSelectCanceled()
    }

    companion object {
        private val FOLDER_TAG = createTag(this, "folder")
        private val IGNORE_SUB_FOLDER_ID_TAG = createTag(this, "ignore_sub_folder_id")
        private val SOURCE_TAG = createTag(this, "source")

        /**
         * A null folder makes this the home page. The ignored id is stored only when given, so
         * leaving it out differs from an id of 0.
         */
        fun newInstance(folder: MaterialBoxFolder?, ignoreSubFolderId: Long? = null): QueryDestinationDialogContentFragment {
            return QueryDestinationDialogContentFragment().also { self ->
                self.arguments = Bundle(MaterialBoxFolder::class.java.classLoader).apply {
                    putParcelable(FOLDER_TAG, folder)
                    ignoreSubFolderId?.let { putLong(IGNORE_SUB_FOLDER_ID_TAG, it) }
                }
            }
        }
    }

    private val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

    private val listener: OnDestinationSelectListener?
        get() = parentFragment as? OnDestinationSelectListener ?: activity as? OnDestinationSelectListener

    private val folder: MaterialBoxFolder?
        get() = arguments?.getParcelable(FOLDER_TAG)

    /** The page's folder; on the home page, the course's home folder, as MaterialBoxFolderHeaderFragment has it. */
    private val newFolderLocation: MaterialBoxFolder?
        get() = folder ?: drateNixApp?.userSession?.courseChannel?.courseInfo?.materialBoxRoot?.homeFolder

    /**
     * Null when newInstance got no id, never 0 by default.
     */
    private val ignoreSubFolderId: Long?
        get() = arguments?.takeIf { it.containsKey(IGNORE_SUB_FOLDER_ID_TAG) }?.getLong(IGNORE_SUB_FOLDER_ID_TAG)

    private var source: MaterialBoxDestinationSource? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: MaterialBoxDestinationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The source is restored after recreation, so its listing and its invalidated state
        // survive.
        source = savedInstanceState?.getParcelable<MaterialBoxDestinationSource>(SOURCE_TAG)
            ?: MaterialBoxDestinationSource()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_material_box_folder, container, false).apply {
            swipeRefreshLayout = findViewById(R.id.material_box_folder_swipe_refresh_layout)
            recyclerView = findViewById(R.id.material_box_folder_recycler_view)

            recyclerView?.layoutManager = LinearLayoutManager(this@QueryDestinationDialogContentFragment.context)
            recyclerView?.addItemDecoration(MaterialBoxDestinationDecoration(requireContext()))

            // source is set in onCreate, which runs before onCreateView, so it is non-null here.
            adapter = MaterialBoxDestinationAdapter(requireContext(), source!!).apply {
                // Taps are ignored unless resumed, so a page in transition opens nothing.
                onNewFolderClicked = {
                    if (isResumed && ClickBacklash.accept()) {
                        newFolderLocation?.let { location ->
                            val folderName = StringBuilder(getString(R.string.default_folder_name))
                            onFolderNamed(folderName)
                            MaterialBoxCreateNewFolderDialogFragment.newInstance(location, folderName.toString())
                                .show(childFragmentManager, null)
                        }
                    }
                }
                onFolderClick = { selectedFolder ->
                    if (isResumed && ClickBacklash.accept()) {
                        // The sub-page carries the same ignored id, so that folder stays hidden at
                        // every depth.
                        pageHostFragment?.goToNextPage(
                            QueryDestinationDialogHeaderFragment.newInstance(false, selectedFolder),
                            newInstance(selectedFolder, ignoreSubFolderId))
                    }
                }
            }
            recyclerView?.adapter = adapter
        }
    }

    /**
     * Drops all view references; source stays, because the fragment outlives its view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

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

        swipeRefreshLayout?.setOnRefreshListener {
            // Pull to refresh discards the cached result and lists the folder again.
            loaderManager.restartLoader(0, arguments, this@QueryDestinationDialogContentFragment)
        }

        // A source invalidated by a folder created on this page is listed again from the server.
        if (source?.isInvalidated() == true) {
            loaderManager.restartLoader(0, arguments, this@QueryDestinationDialogContentFragment)
        } else {
            // initLoader reuses a finished result, for example after rotation, instead of fetching
            // again.
            loaderManager.initLoader(0, arguments, this@QueryDestinationDialogContentFragment)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<MaterialBoxFolderContents>> {
        val folder = args?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)

        if (folder != null) {
            return createPromiseLoader<MaterialBoxFolderContents>(context) { loader ->
                val userSession = loader.context.drateNixApp.userSession
                    ?: throw SignedOutException()

                userSession.promiseListMaterialBoxFolderContents(folder)
            }
        } else {
            // Without a folder the course's material box home is listed, as on the material box
            // screen.
            return createPromiseLoader<MaterialBoxFolderContents>(context) { loader ->
                promiseWhen { whenParams ->
                    val userSession = loader.context.drateNixApp.userSession
                        ?: throw SignedOutException()

                    // The course info is ensured first because the home folder hangs off its
                    // material box root. A missing root fails the load.
                    userSession.promiseEnsureCourseInfo().succeeded { courseParams ->
                        val courseInfo = courseParams.value as PortableCourseInfo

                        userSession.promiseListMaterialBoxHomeFolderContents(
                            courseInfo.materialBoxRoot ?: throw NullPointerException()
                        ).get(courseParams)
                    }.get(whenParams)
                }
            }
        }
    }

    override fun onLoadFinished(loader: Loader<Result<MaterialBoxFolderContents>>, data: Result<MaterialBoxFolderContents>) {
        // Drops results that come after the fragment is detached or for a canceled load.
        postOnUi {
            if (isAdded && !data.cancelToken.isCanceled) {
                // The spinner stops whether the load failed or succeeded.
                swipeRefreshLayout?.isRefreshing = false

                val exception = data.exception
                if (exception != null) {
                    // On failure the listing stays as it was and the error goes to the app bus.
                    drateNixApp?.busPost(ExceptionEvent(exception))
                } else {
                    // The ignored sub-folder is filtered out here.
                    source?.load(data.value, ignoreSubFolderId)
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Result<MaterialBoxFolderContents>>) {
    }

    override fun onSelectButtonClicked() {
        // The home page lists folders but is not itself a destination.
        val folder = folder ?: return
        listener?.onDestinationSelected(folder)
    }

    override fun onGoBack() {
    }

    /**
     * Leaving the picker from its first page is a cancel.
     */
    override fun prepareDismiss() {
        listener?.onDestinationSelectCanceled()
    }

    override fun onFolderNamed(folderName: StringBuilder) {
        val source = source ?: return
        // Changes the builder in place, and only when a listed folder already has the name.
        if (source.isPresent(folderName.toString())) {
            folderName.replace(0, folderName.length, source.makeUniqueName(folderName.toString()))
        }
    }

    override fun onNewFolderCreated(newFolder: MaterialBoxFolder) {
        // The folder is inserted so its row shows at once. Invalidating afterwards makes a
        // recreated view list this folder again from the server.
        source?.insert(newFolder)
        adapter?.notifyDataSetChanged()
        source?.invalidate()

        // Skipped when there is no location, for example when no course info is loaded.
        newFolderLocation?.let { location -> listener?.onNewFolderCreated(newFolder, location) }
    }
}
