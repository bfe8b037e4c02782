/*
 * Hosts a paged folder picker where the user chooses which material box folder receives dropped
 * clips. onRequestInitialPage builds the header, content and footer pages from the root folder in
 * the arguments. The content page reports back through OnDestinationSelectListener. A selection
 * dismisses the dialog and forwards the folder with the clips. The cancel callback and a dialog
 * cancel both forward the clips as canceled. Each report goes to the parent fragment if it
 * implements OnQuerySaveToListener, otherwise to the activity, and is sent only while this
 * fragment is resumed.
 */
package tv.dratenix.loilonote.material_box

import android.content.DialogInterface
import android.os.Bundle
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHostDialogFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.desktop.DesktopView
import tv.dratenix.loilonote.model.MaterialBoxFolder

class QuerySaveToDialogFragment : PageHostDialogFragment(),
        QueryDestinationDialogContentFragment.OnDestinationSelectListener {
    interface OnQuerySaveToListener {
        fun onSaveDestinationSelected(folder: MaterialBoxFolder, clips: DesktopView.DroppedClips)

        fun onSaveDestinationSelectCanceled(clips: DesktopView.DroppedClips)
    }

    override fun onRequestInitialPage(savedInstanceState: Bundle?) {
        // This can be null, because newInstance accepts a null root; it is passed on unchanged to
        // the header and content pages.
        val rootFolder = arguments?.getParcelable<MaterialBoxFolder>(DESTINATION_TAG)
        val header = QueryDestinationDialogHeaderFragment.newInstance(true, rootFolder)
        val content = QueryDestinationDialogContentFragment.newInstance(rootFolder)
        val footer = QueryDestinationDialogFooterFragment.newInstance(getString(R.string.save_to_this_folder))

        setInitialPage(header, content, footer)
    }

    override fun onDestinationSelected(folder: MaterialBoxFolder) {
        // When the fragment is not resumed, the selection is ignored and the dialog stays open.
        if (isResumed) {
            dismiss()

            arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)?.let { clips ->
                var listener: OnQuerySaveToListener? = parentFragment as? OnQuerySaveToListener

                if (listener == null) {
                    listener = activity as? OnQuerySaveToListener
                }

                listener?.onSaveDestinationSelected(folder, clips)
            }
        }
    }

    /**
     * Creating a new folder needs no report to the listener.
     */
    override fun onNewFolderCreated(newFolder: MaterialBoxFolder, location: MaterialBoxFolder) {}

    override fun onDestinationSelectCanceled() {
        if (isResumed) {
            arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)?.let { clips ->
                var listener: OnQuerySaveToListener? = parentFragment as? OnQuerySaveToListener

                if (listener == null) {
                    listener = activity as? OnQuerySaveToListener
                }

                listener?.onSaveDestinationSelectCanceled(clips)
            }
        }
    }

    /**
     * The base class runs first, then the same canceled report as onDestinationSelectCanceled is
     * sent, under the same isResumed guard.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)

        if (isResumed) {
            arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)?.let { clips ->
                var listener: OnQuerySaveToListener? = parentFragment as? OnQuerySaveToListener

                if (listener == null) {
                    listener = activity as? OnQuerySaveToListener
                }

                listener?.onSaveDestinationSelectCanceled(clips)
            }
        }
    }

    companion object {
        /**
         * Both keys come from createTag, unlike the plain strings that QuerySaveNameDialogFragment
         * uses.
         */
        private val DESTINATION_TAG = createTag("dest")

        private val CLIPS_TAG = createTag("clips")

        fun newInstance(clips: DesktopView.DroppedClips,
                        destinationRootFolder: MaterialBoxFolder?): QuerySaveToDialogFragment {
            val fragment = QuerySaveToDialogFragment()

            // The bundle carries the DroppedClips class loader so the parcelables can be read back
            // when the arguments are unparceled.
            val args = Bundle(DesktopView.DroppedClips::class.java.classLoader)

            args.putParcelable(CLIPS_TAG, clips)
            args.putParcelable(DESTINATION_TAG, destinationRootFolder)

            fragment.arguments = args

            return fragment
        }
    }
}
