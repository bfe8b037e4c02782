/*
 * Shows a confirmation dialog before dropped clips are removed and reports the user's answer.
 * newInstance stores the clips in the arguments, onCreate reads them back, and each button passes
 * them to a listener. The listener is looked up at click time, trying the parent fragment first
 * and then the activity.
 */
package tv.dratenix.loilonote.desktop

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag

internal class ConfirmClipRemovingDialogFragment : AppCompatDialogFragment() {
    /**
     * Implemented by the parent fragment or the activity; if neither implements it, the click only
     * closes the dialog.
     */
    interface OnConfirmClipRemovingListener {
        fun onClipRemovingConfirmed(clips: DesktopView.DroppedClips)
        fun onClipRemovingCanceled(clips: DesktopView.DroppedClips)
    }

    private var clips: DesktopView.DroppedClips? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The back key and touches outside cannot dismiss the dialog, so it closes only through
        // one of its two buttons.
        isCancelable = false

        // Null when there are no arguments; both buttons then skip the listener.
        clips =
                arguments?.getParcelable(
                        CLIPS_TAG
                )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context!!
        val theme = theme
        val builder = AlertDialog.Builder(context, theme).apply {
            setTitle(
                    getString(
                            R.string.delete_clip
                    )
            )
            setMessage(getString(R.string.confirm_delete_clip))
            setNegativeButton(
                    getString(R.string.cancel),
                    { _, _ ->
                        val clips = clips ?: return@setNegativeButton
                        // Looked up on each click, so the fragment holds no reference to its
                        // listener.
                        val listener = parentFragment as? OnConfirmClipRemovingListener
                                ?: activity as? OnConfirmClipRemovingListener
                        listener?.onClipRemovingCanceled(clips)
                    }
            )
            setPositiveButton(
                    getString(R.string.ok),
                    { _, _ ->
                        val clips = clips ?: return@setPositiveButton
                        val listener = parentFragment as? OnConfirmClipRemovingListener
                                ?: activity as? OnConfirmClipRemovingListener
                        listener?.onClipRemovingConfirmed(clips)
                    }
            )
        }
        return builder.create()
    }

    companion object {
        private val CLIPS_TAG =
                createTag(
                        this,
                        "clips"
                )

        fun newInstance(clips: DesktopView.DroppedClips): ConfirmClipRemovingDialogFragment {
            val fragment = ConfirmClipRemovingDialogFragment()
            fragment.arguments =
                    Bundle(
                            DesktopView.DroppedClips::class.java.classLoader
                    ).apply {
                        putParcelable(
                                CLIPS_TAG,
                                clips
                        )
                    }
            return fragment
        }
    }
}
