/*
 * Asks the user whether dropped desktop clips are sent all together or individually, and reports
 * the choice to a listener. newInstance parcels the DroppedClips into the arguments, and onCreate
 * reads them back into clips. Each of the three buttons ignores the click unless the fragment is
 * resumed and ClickBacklash accepts it. It then dismisses the dialog and calls
 * onQuerySendModeSelected with a Mode, or onQuerySendModeCanceled. Back-press cancellation goes
 * through onCancel and reports a cancel the same way, while touching outside does not close the
 * dialog.
 */
package tv.dratenix.loilonote.desktop

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.util.ClickBacklash

class QuerySendModeDialogFragment : AppCompatDialogFragment() {

    companion object {
        private val CLIPS_TAG = createTag("clips")

        fun newInstance(clips: DesktopView.DroppedClips): QuerySendModeDialogFragment {
            return QuerySendModeDialogFragment().apply {
                // The class loader lets the Bundle unparcel the DroppedClips type when the
                // arguments are read back.
                arguments = Bundle(DesktopView.DroppedClips::class.java.classLoader).apply {
                    putParcelable(CLIPS_TAG, clips)
                }
            }
        }
    }

    /**
     * Passed to onQuerySendModeSelected to tell which of the two send buttons was pressed.
     */
    enum class Mode {
        ALL,
        INDIVIDUALS
    }

    interface OnSendModeSelectedListener {
        fun onQuerySendModeSelected(clips: DesktopView.DroppedClips, mode: Mode)
        fun onQuerySendModeCanceled(clips: DesktopView.DroppedClips)
    }

    /**
     * Null if the arguments held no clips, in which case every listener call below is skipped.
     */
    private var clips: DesktopView.DroppedClips? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog)
        clips = arguments?.getParcelable(CLIPS_TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_query_send_mode, container, false)
        with (root) {
            findViewById<View>(R.id.query_send_mode_to_all)?.run {
                setOnClickListener {
                    // Clicks that arrive while the fragment is not resumed, or that
                    // ClickBacklash.accept() rejects, do nothing.
                    if (!isResumed || !ClickBacklash.accept()) return@setOnClickListener

                    // The listener is looked up on each click, the parent fragment first and the
                    // activity second, so it matches the current host.
                    val listener = parentFragment as? OnSendModeSelectedListener
                            ?: (activity as? OnSendModeSelectedListener)

                    // Allowing state loss keeps the dismiss from throwing if the host has already
                    // saved its state.
                    dismissAllowingStateLoss()
                    listener.run {
                        // Copies the property into a local so the null check smart-casts it for
                        // the call below.
                        val clips = clips
                        if (clips == null) return@run
                        if (listener != null) {
                            listener.onQuerySendModeSelected(clips, Mode.ALL)
                        }
                    }
                }
            }

            findViewById<View>(R.id.query_send_mode_to_individuals)?.run {
                setOnClickListener {
                    // Same guard as the send-to-all button.
                    if (!isResumed || !ClickBacklash.accept()) return@setOnClickListener

                    val listener = parentFragment as? OnSendModeSelectedListener
                            ?: (activity as? OnSendModeSelectedListener)

                    dismissAllowingStateLoss()
                    listener.run {
                        val clips = clips
                        if (clips == null) return@run
                        if (listener != null) {
                            listener.onQuerySendModeSelected(clips, Mode.INDIVIDUALS)
                        }
                    }
                }
            }

            findViewById<View>(R.id.query_send_mode_cancel_button)?.run {
                setOnClickListener {
                    if (!isResumed || !ClickBacklash.accept()) return@setOnClickListener

                    val listener = parentFragment as? OnSendModeSelectedListener
                            ?: (activity as? OnSendModeSelectedListener)

                    // A button dismiss is not a cancel, so onCancel does not fire and the listener
                    // hears only one cancel.
                    dismissAllowingStateLoss()
                    listener.run {
                        val clips = clips
                        if (clips == null) return@run
                        if (listener != null) {
                            listener.onQuerySendModeCanceled(clips)
                        }
                    }
                }
            }
        }
        return root
    }

    /**
     * Runs only on a real cancel such as back press; the buttons dismiss instead and report for
     * themselves.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)

        clips?.run {
            val listener = parentFragment as? OnSendModeSelectedListener
                    ?: (activity as? OnSendModeSelectedListener)
            listener?.onQuerySendModeCanceled(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog.run {
            // Outside touches are ignored, while back press stays allowed and leads to onCancel.
            setCanceledOnTouchOutside(false)
            setCancelable(true)
        }
    }
}
