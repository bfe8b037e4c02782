/*
 * Asks for the name under which dropped clips are saved into a material box folder. newInstance
 * puts both the folder and the clips into the arguments bundle, and every member reads them back
 * from there. initialText looks up the clip by clipId in the session's note and suggests the title
 * of its top node. Results go to the parent fragment if it implements OnSaveFileNameListener,
 * otherwise to the activity, and are dropped if neither does.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.desktop.DesktopView
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.series.NodeUtils

class QuerySaveNameDialogFragment : QueryNameDialogFragment() {
    override val initialText: String
        get() {
            // This falls back to an empty string when the arguments, app, session, note or clip is
            // missing, or when there is no context; validate then starts with OK disabled.
            arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)?.let { params ->
                getDrateNixApp()?.userSession?.note?.get(params.clipId)?.let {
                    return if (context != null) NodeUtils.getTop(it).makeTitle(context!!) else ""
                }
            }

            return ""
        }

    override val title: String?
        get() = context?.getString(R.string.save_to_materials)

    override val message: String?
        get() = context?.getString(R.string.save_to_materials_sub)

    override fun onOkButtonClicked(name: String) {
        // The base class leaves closing to this hook, so the dialog is dismissed even if the
        // folder or clips below turn out to be missing.
        dismiss()

        // Both parcelables must be present; if either is missing, nothing is reported.
        arguments?.getParcelable<MaterialBoxFolder>(FOLDER_TAG)?.let { folder ->
            arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)?.let { clips ->
                var listener: OnSaveFileNameListener? = getParentFragment() as? OnSaveFileNameListener?

                if (listener == null) {
                    listener = getActivity() as? OnSaveFileNameListener?
                }

                listener?.onSaveFileNamed(folder, clips, name)
            }
        }
    }

    /**
     * The base class has already dismissed the dialog, and only the clips are reported because no
     * folder was chosen.
     */
    override fun onCancelButtonClicked() {
        arguments?.getParcelable<DesktopView.DroppedClips>(CLIPS_TAG)?.let { clips ->
            var listener: OnSaveFileNameListener? = getParentFragment() as? OnSaveFileNameListener?

            if (listener == null) {
                listener = getActivity() as? OnSaveFileNameListener?
            }

            listener?.onSaveFileNameCanceled(clips)
        }
    }

    interface OnSaveFileNameListener {
        fun onSaveFileNamed(destinationFolder: MaterialBoxFolder,
                            clips: DesktopView.DroppedClips,
                            name: String)

        fun onSaveFileNameCanceled(clips: DesktopView.DroppedClips)
    }

    companion object {
        private const val FOLDER_TAG = "folder"

        private const val CLIPS_TAG = "clips"

        /**
         * The return type is the base class, so callers see only the shared dialog API.
         */
        fun newInstance(destinationFolder: MaterialBoxFolder,
                        clips: DesktopView.DroppedClips): QueryNameDialogFragment {

            val fragment = QuerySaveNameDialogFragment()
            val args = Bundle()

            args.putParcelable(FOLDER_TAG, destinationFolder)
            args.putParcelable(CLIPS_TAG, clips)

            fragment.arguments = args

            return fragment
        }
    }
}
