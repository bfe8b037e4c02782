/*
 * Runs the toolbar shown over a submitted document, turning its button clicks and two popups
 * (export and author) into calls on a host. The host is looked up on each use as the parent
 * fragment, or else the activity, if it implements InteractionListener; if neither does, the call
 * is dropped. Which buttons appear depends on whether the signed-in user is a teacher, and on the
 * loaded and screen-sharing flags, which the host sets through notifyLoaded, setScreenSharing and
 * setDocumentInfo. A slide observer is registered in onStart and removed in onStop, and it updates
 * the web button whenever the current clip changes.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.PopupWindowCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.editor.SimpleSlideObserver
import tv.dratenix.loilonote.editor.SlideHost
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.ui.AutoScrollTextView
import tv.dratenix.loilonote.ui.LongTextDropDownButton
import tv.dratenix.loilonote.ui.ManualToggleButton
import tv.dratenix.loilonote.ui.SyncCountView
import tv.dratenix.loilonote.util.ClickBacklash

class SubmissionDocumentToolFragment : Fragment() {

    /**
     * Contract for the host. Because it extends SlideHost, the same object supplies
     * registerSlideObserver and unregisterSlideObserver, which onStart and onStop call.
     */
    interface InteractionListener : SlideHost {
        fun onSubmissionDocumentToolStarted()

        fun onSubmissionDocumentToolBackButtonClicked()
        fun onSubmissionDocumentToolUseAskToPresentButtonClicked()
        fun onSubmissionDocumentToolUseButtonClicked()
        fun onSubmissionDocumentToolWebButtonClicked()
        /**
         * The flag passed here is the result of isVisibleSendBackButton, so it is true only for a
         * signed-in teacher.
         */
        fun onSubmissionDocumentToolAnnotationButtonClicked(isVisibleReplyButton: Boolean)
        fun onSubmissionDocumentToolLaserPointerButtonClicked()
        fun onSubmissionDocumentToolScreenSharingButtonClicked()
        fun onSubmissionDocumentToolPopupShowing()
        fun onSubmissionDocumentToolSendBackButtonClick()
    }

    /**
     * Shows and checks the web button only when the current clip is a WEB clip with a non-null uri
     * and screen sharing is off. A null clip, a non-web clip, a null uri or active sharing all
     * hide and uncheck it. For example, a web clip with a uri while isScreenSharing is true gives
     * GONE. The sharing flag is read only at clip-change time.
     */
    private val slideObserver = object : SimpleSlideObserver() {
        override fun onCurrentClipChanged(index: Int, currentClip: Clip?) {
            if (currentClip == null) {
                webButton?.visibility = View.GONE
                webButton?.isChecked = false
                return
            }

            if (currentClip.type == Clip.Type.WEB) {
                if ((currentClip as WebClip).content.uri != null && !isScreenSharing) {
                    webButton?.visibility = View.VISIBLE
                    webButton?.isChecked = true
                } else {
                    webButton?.visibility = View.GONE
                    webButton?.isChecked = false
                }
            } else {
                webButton?.visibility = View.GONE
                webButton?.isChecked = false
            }
        }
    }
    /**
     * Set to true by notifyLoaded and never reset here; setScreenSharing uses it to keep the
     * export button hidden before loading.
     */
    private var isLoaded: Boolean = false
    /**
     * Written only by setScreenSharing. It is read by the slide observer, notifyLoaded and the
     * author popup's button text.
     */
    private var isScreenSharing: Boolean = false

    /**
     * View references are assigned in onCreateView and cleared in onDestroyView, so every use goes
     * through a null-safe call and does nothing while no view exists.
     */
    private var laserPointerButton: View? = null
    private var annotationButton: View? = null
    private var webButton: PathMarkupManualToggleButton? = null
    private var authorButton: LongTextDropDownButton? = null
    private var authorLabel: AutoScrollTextView? = null
    private var exportButton: View? = null
    /**
     * Each popup field is non-null only while its popup exists; the dismiss listeners and the
     * dismiss methods set it back to null.
     */
    private var exportPopup: PopupWindow? = null
    private var authorPopup: PopupWindow? = null
    private var screenSharingButton: ManualToggleButton? = null
    private var screenSharingSyncCount: SyncCountView? = null

    /**
     * Set by setDocumentInfo. While author is null, showAuthorPopup returns without showing
     * anything.
     */
    private var author: UserTag? = null
    private var suppressName: Boolean = true

    /**
     * Any missing link in the chain (app, session, signed-in user, user) counts as not a teacher,
     * so the result is false.
     */
    private fun isVisibleSendBackButton(): Boolean {
        val isTeacher = getDrateNixApp()?.userSession?.signedInUser?.user?.isTeacher
        return if (isTeacher != null) isTeacher else false
    }

    /**
     * Casts use as?, so a view of an unexpected type leaves its field null and its listener
     * unattached. The buttons are not made visible here; notifyLoaded does that. Every click
     * handler first returns unless the fragment is resumed, so clicks during lifecycle transitions
     * are ignored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_submission_document_tool, container, false)

        laserPointerButton = v?.findViewById(R.id.submission_document_tool_laser_pointer_button)
        annotationButton = v?.findViewById(R.id.submission_document_tool_annotation_button)
        webButton = v?.findViewById<View>(R.id.submission_document_tool_web_button) as? PathMarkupManualToggleButton
        authorButton = v?.findViewById<View>(R.id.submission_document_tool_author_button) as? LongTextDropDownButton
        authorLabel = v?.findViewById<View>(R.id.submission_document_tool_author_label) as? AutoScrollTextView
        exportButton = v?.findViewById(R.id.submission_document_tool_export_button)
        screenSharingSyncCount = v?.findViewById<View>(R.id.submission_document_tool_screen_sharing_sync_count) as? SyncCountView
        screenSharingButton = v?.findViewById<View>(R.id.submission_document_tool_screen_sharing_button) as? ManualToggleButton

        // The back button is not kept in a field, so it only gets a listener and is never shown or
        // hidden by this class.
        v?.findViewById<View>(R.id.submission_document_tool_back_button)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolBackButtonClicked()
            }
        })
        laserPointerButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolLaserPointerButtonClicked()
            }
        })
        annotationButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolAnnotationButtonClicked(isVisibleSendBackButton())
            }
        })
        webButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolWebButtonClicked()
            }
        })
        // Only the two popup-opening buttons, and the buttons inside the popups, also require
        // ClickBacklash.accept() before acting.
        authorButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                if (!ClickBacklash.accept()) {
                    return
                }

                showAuthorPopup()
            }
        })
        exportButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                if (!ClickBacklash.accept()) {
                    return
                }

                showExportPopup()
            }
        })
        screenSharingButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolScreenSharingButtonClicked()
            }
        })

        return v
    }

    /**
     * Dropping the view references means later calls from the host to setDocumentInfo,
     * setScreenSharing and similar methods become no-ops until a new view is created. The popups
     * are not touched here; onStop has already dismissed them.
     */
    override fun onDestroyView() {
        screenSharingButton = null
        screenSharingSyncCount = null
        exportButton = null
        authorLabel = null
        authorButton = null
        webButton = null
        annotationButton = null
        laserPointerButton = null

        super.onDestroyView()
    }

    /**
     * A teacher gets the annotation, screen-sharing and author buttons; anyone else gets the laser
     * pointer and the author label. These views are only ever set to VISIBLE, never hidden again.
     * If this is called before onCreateView, isLoaded is still set but nothing becomes visible.
     */
    fun notifyLoaded() {
        isLoaded = true

        val isTeacher = getDrateNixApp()?.userSession?.signedInUser?.user?.isTeacher
        if (isTeacher != null && isTeacher) {
            annotationButton?.visibility = View.VISIBLE
            screenSharingButton?.visibility = View.VISIBLE
            authorButton?.visibility = View.VISIBLE
        } else {
            laserPointerButton?.visibility = View.VISIBLE
            authorLabel?.visibility = View.VISIBLE
        }
        exportButton?.visibility = if (isScreenSharing) View.GONE else View.VISIBLE
    }

    /**
     * Returns at once if the popup is already showing. Otherwise it tells the host a popup is
     * opening before it builds the view. The send-back button is made visible and wired only for
     * teachers. If context is null, no popup appears, although the host has already been notified.
     */
    fun showExportPopup() {
        if (exportPopup != null && exportPopup!!.isShowing) {
            return
        }

        ((parentFragment as? InteractionListener)
                ?: activity as? InteractionListener)
                ?.onSubmissionDocumentToolPopupShowing()

        val v = View.inflate(context, R.layout.layout_submission_document_export_popup, null)

        val useButton = v.findViewById<View>(R.id.submission_document_export_popup_use_button)
        useButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                if (!ClickBacklash.accept()) {
                    return
                }

                // Dismissing first fires the dismiss listener, which clears exportPopup before the
                // host reacts.
                exportPopup?.dismiss()

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolUseButtonClicked()
            }
        })

        if (isVisibleSendBackButton()) {
            (v.findViewById<View>(R.id.submission_document_export_popup_send_back_button) as? Button)?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        if (!isResumed) {
                            return
                        }

                        exportPopup?.dismiss()

                        ((parentFragment as? InteractionListener)
                                ?: activity as? InteractionListener)
                                ?.onSubmissionDocumentToolSendBackButtonClick()
                    }
                })
            }
        }

        context?.let {
            // The final true makes the popup focusable. Together with isOutsideTouchable, a touch
            // outside the popup dismisses it.
            exportPopup = PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            exportPopup?.setBackgroundDrawable(ContextCompat.getDrawable(it, R.drawable.popup_background_mtrl_mult))
            exportPopup?.isOutsideTouchable = true
            // The listener detaches itself and clears the field, so the next call builds a fresh
            // popup instead of hitting the isShowing check.
            exportPopup?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    exportPopup?.setOnDismissListener(null)
                    exportPopup = null
                }
            })
            exportPopup?.showAsDropDown(exportButton)
        }
    }

    /**
     * The listener is removed before dismissing and the field is cleared directly, so the result
     * does not depend on the listener. It is harmless when no popup exists.
     */
    fun dismissExportPopup() {
        exportPopup?.setOnDismissListener(null)
        exportPopup?.dismiss()
        exportPopup = null
    }

    /**
     * Returns without notifying the host when the popup is already showing, no author has been
     * set, there is no signed-in user id, or the author button view is gone.
     */
    fun showAuthorPopup() {
        if (authorPopup != null && authorPopup!!.isShowing) {
            return
        }

        // These locals shadow the fields, so the code below works with non-null snapshots.
        val author = author ?: return
        val drateNixApp = getDrateNixApp() ?: return
        val signedInUser = drateNixApp.userSession?.signedInUser ?: return
        val id = signedInUser.user?.userId ?: return
        val authorButton = authorButton ?: return

        ((parentFragment as? InteractionListener)
                ?: activity as? InteractionListener)
                ?.onSubmissionDocumentToolPopupShowing()

        val v = View.inflate(context, R.layout.layout_submission_document_author_popup, null)

        val button = v.findViewById<View>(R.id.submission_document_author_popup_button) as? Button
        // Chooses the button text. With suppressName true, only your own document while sharing
        // gives end_presentation; everything else, including your own document when not sharing,
        // gives ask_this_person_to_present. With suppressName false, your own document gives
        // end_presentation or present_your_work depending on sharing. Someone else's document
        // picks the teacher or student wording from author.isTeacher, where null counts as
        // student.
        if (suppressName) {
            if (author.id == id && isScreenSharing) {
                button?.text = getString(R.string.end_presentation)
            } else {
                button?.text = getString(R.string.ask_this_person_to_present)
            }
        } else {
            if (author.id == id) {
                if (isScreenSharing) {
                    button?.text = getString(R.string.end_presentation)
                } else {
                    button?.text = getString(R.string.present_your_work)
                }
            } else {
                if (author.isTeacher == true) {
                    button?.text = getString(R.string.ask_this_teacher_to_present)
                } else {
                    button?.text = getString(R.string.ask_this_student_to_present)
                }
            }
        }

        // Whatever the text says, the click goes to the same host callback, so the host must work
        // out which action applies.
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!isResumed) {
                    return
                }

                if (!ClickBacklash.accept()) {
                    return
                }

                authorPopup?.dismiss()

                ((parentFragment as? InteractionListener)
                        ?: activity as? InteractionListener)
                        ?.onSubmissionDocumentToolUseAskToPresentButtonClicked()
            }
        })

        context?.let {
            authorPopup = PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            // This width is used only to compute the horizontal offset; the popup itself is sized
            // WRAP_CONTENT. For example, a 200px button and a 300px dimen give an offset of (200 -
            // 300) / 2 = -50. That starts the popup 50px before the button, which centres it if
            // the popup really is 300px wide.
            val width = resources.getDimensionPixelSize(R.dimen.author_popup_width)
            authorPopup?.setBackgroundDrawable(ContextCompat.getDrawable(it, R.drawable.popup_background_mtrl_mult))
            authorPopup?.isOutsideTouchable = true
            authorPopup?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    authorPopup?.setOnDismissListener(null)
                    authorPopup = null
                }
            })
            // Centre the popup horizontally under the author button
            authorPopup?.let { popup ->
                PopupWindowCompat.showAsDropDown(popup, authorButton, (authorButton.width - width) / 2, 0, Gravity.START)
            }
        }
    }

    /**
     * Mirrors dismissExportPopup: it is harmless when nothing is shown and leaves authorPopup null
     * either way.
     */
    fun dismissAuthorPopup() {
        authorPopup?.setOnDismissListener(null)
        authorPopup?.dismiss()
        authorPopup = null
    }

    /**
     * The observer is registered before onSubmissionDocumentToolStarted is called. So if the host
     * reports the current clip from that callback, the web button is already listening.
     */
    override fun onStart() {
        super.onStart()

        ((parentFragment as? InteractionListener)
                ?: activity as? InteractionListener)
                ?.registerSlideObserver(slideObserver)
        ((parentFragment as? InteractionListener)
                ?: activity as? InteractionListener)
                ?.onSubmissionDocumentToolStarted()
    }

    /**
     * Both popups are dismissed before the observer is removed, which undoes what onStart and the
     * popup methods set up.
     */
    override fun onStop() {
        super.onStop()

        dismissExportPopup()
        dismissAuthorPopup()

        ((parentFragment as? InteractionListener)
                ?: activity as? InteractionListener)
                ?.unregisterSlideObserver(slideObserver)
    }

    /**
     * The values are stored even when the views are absent, so the author popup still works. The
     * text itself is applied only to views that currently exist and is not re-applied when a new
     * view is created. When suppressName is true, the R.string.answer text replaces the author's
     * name.
     */
    fun setDocumentInfo(author: UserTag, suppressName: Boolean) {
        this.author = author
        this.suppressName = suppressName

        val text = if (suppressName) getString(R.string.answer) else author.name
        authorButton?.longText = text
        authorLabel?.scrollText = text
    }

    /**
     * The export button shows only when loaded and not sharing. Before notifyLoaded,
     * setScreenSharing(false) leaves it GONE; after it, setScreenSharing(true) hides it. The web
     * button is not re-evaluated here; that waits for the next clip change.
     */
    fun setScreenSharing(isScreenSharing: Boolean) {
        this.isScreenSharing = isScreenSharing
        screenSharingButton?.isChecked = isScreenSharing
        exportButton?.visibility = if (isLoaded && !isScreenSharing) View.VISIBLE else View.GONE
    }

    /**
     * Forwards both counts unchanged to the SyncCountView and shows it; for example, 3 and 5 are
     * passed as readied 3 and receivers 5.
     */
    fun showScreenSharingSyncCount(readied: Int, receivers: Int) {
        screenSharingSyncCount?.setCount(readied, receivers)
        screenSharingSyncCount?.visibility = View.VISIBLE
    }

    /**
     * Hides the view first, then zeroes the counts so the old numbers are not visible the next
     * time it is shown.
     */
    fun hideScreenSharingSyncCount() {
        screenSharingSyncCount?.visibility = View.GONE
        screenSharingSyncCount?.setCount(0, 0)
    }
}
