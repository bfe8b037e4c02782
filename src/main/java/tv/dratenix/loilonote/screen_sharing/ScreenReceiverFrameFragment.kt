/*
 * Hosts one child page in a screen-receiver frame and switches between a fullscreen page and a
 * comparison page to match the Start command it holds. The command comes from newInstance
 * arguments or invokeCommand, is kept in the saved-instance bundle, and is run again once view
 * state is restored. Each run sets the trajectory pointer screen size and pushes any pending
 * pointers. While started, the fragment listens on the app bus, and thumbnail events for the
 * command's course refresh items in the comparison source. Ready status goes to the user session
 * based on whichever child page is present.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.otto.Subscribe
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.DocumentAnnotationThumbnailUpdatedEvent
import tv.dratenix.loilonote.model.DocumentThumbnailUpdatedEvent
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.promise.kotlin.runOnUi

class ScreenReceiverFrameFragment : Fragment() {

    companion object {

        private val TAG_COMMAND = createTag("command")

        private val TAG_COMPARISON_RECEIVER_SAVED_STATE = createTag("comparison_receiver_saved_state")

        private val TAG_COMPARISON_RECEIVER_SOURCE = createTag("comparison_receiver_source")

        fun newInstance(command: ScreenSharingCommands.Start): ScreenReceiverFrameFragment {
            val fragment = ScreenReceiverFrameFragment()
            val args = Bundle()
            args.putParcelable(TAG_COMMAND, command)
            fragment.arguments = args
            return fragment
        }

        /**
         * Returns the receiver so it can be chained with whenComparison; only the handler matching
         * the runtime type runs, and a command of neither type runs none.
         */
        private fun ScreenSharingCommands.Start.whenFullscreen(handler: (ScreenSharingCommands.Fullscreen) -> Unit): ScreenSharingCommands.Start {
            if (this is ScreenSharingCommands.Fullscreen) {
                handler(this)
            }

            return this
        }

        private fun ScreenSharingCommands.Start.whenComparison(handler: (ScreenSharingCommands.Comparison) -> Unit): ScreenSharingCommands.Start {
            if (this is ScreenSharingCommands.Comparison) {
                handler(this)
            }

            return this
        }

    }

    /**
     * Null until set from arguments, saved state or invokeCommand; while null, onViewStateRestored
     * and onReadyChanged do nothing.
     */
    private var command: ScreenSharingCommands.Start? = null

    /**
     * Item source whose entries the bus handlers refresh by document id.
     */
    var comparisonReceiverSource: ComparisonPlayerSource? = null

    /**
     * State of a comparison page captured when a fullscreen command replaces it, so a later
     * comparison command can rebuild that page from it.
     */
    private var comparisonReceiverSavedState: Fragment.SavedState? = null

    private var isStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved bundle wins over the arguments, so a command replaced through invokeCommand
        // survives recreation instead of falling back to the one given to newInstance.
        val args = savedInstanceState ?: arguments

        command = args?.getParcelable<ScreenSharingCommands.Start>(TAG_COMMAND)

        comparisonReceiverSavedState = savedInstanceState?.getParcelable<Fragment.SavedState>(TAG_COMPARISON_RECEIVER_SAVED_STATE)
        // With no saved copy, a new empty source is created, so this field is non-null after
        // onCreate.
        comparisonReceiverSource = savedInstanceState?.getParcelable(TAG_COMPARISON_RECEIVER_SOURCE) ?: ComparisonPlayerSource()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(TAG_COMMAND, command)
        outState.putParcelable(TAG_COMPARISON_RECEIVER_SAVED_STATE, comparisonReceiverSavedState)
        outState.putParcelable(TAG_COMPARISON_RECEIVER_SOURCE, comparisonReceiverSource)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_screen_receiver_frame, container, false)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Copied to a local so the mutable property can be smart-cast after the null check.
        val command = this.command

        if (command != null) {
            // By now the child manager has restored any earlier page, so runCommand hands the
            // command to that page instead of adding a second one; readiness is then reported.
            runCommand(command)
            onReadyChanged()
        }
    }

    override fun onStart() {
        super.onStart()

        // Registration here is paired with busUnregister in onStop, so events are handled only
        // while the fragment is started.
        drateNixApp?.busRegister(this)

        drateNixActivity?.hideSystemBars()
        drateNixActivity?.setPointerPlaying(true)

        isStarted = true
    }

    override fun onStop() {
        super.onStop()

        isStarted = false

        drateNixApp?.busUnregister(this)

        drateNixActivity?.setPointerPlaying(false)
        drateNixActivity?.resetTrajectoryPointerScreenSize()
    }

    private fun runCommand(command: ScreenSharingCommands.Start) {
        // The current page in the host container decides the path: pass the command on, add a
        // first page, or replace a page of the other type.
        val page = childFragmentManager.findFragmentById(R.id.screen_receiver_frame_page_host)

        command.whenFullscreen {
            if (page is FullscreenReceiverPageFragment) {
                page.invokeCommand(it)
            } else {
                if (page == null) {
                    childFragmentManager
                            .beginTransaction()
                            .add(R.id.screen_receiver_frame_page_host, FullscreenReceiverPageFragment.newInstance(it))
                            .commit()
                } else {
                    if (page is ComparisonReceiverPageFragment) {
                        // Captured before the replace removes the comparison page, because its
                        // state cannot be saved once it is gone.
                        comparisonReceiverSavedState = childFragmentManager.saveFragmentInstanceState(page)
                    }

                    childFragmentManager
                            .beginTransaction()
                            .replace(R.id.screen_receiver_frame_page_host, FullscreenReceiverPageFragment.newInstance(it))
                            .commit()
                }
            }

            drateNixActivity?.setTrajectoryPointerScreenSize(it.screenWidth, it.screenHeight)

            val pointers = command.pointers

            // Cleared on the command object itself, so running the same command again, for example
            // after restore, does not push the same pointers twice.
            command.pointers = null

            // Receivers whose behavior is distributor never get the pointers pushed.
            if (pointers != null && !it.behavior.isDistributor) {
                drateNixActivity?.pushTrajectoryPointers(pointers)
            }
        }.whenComparison {
            if (page is ComparisonReceiverPageFragment) {
                page.invokeCommand(it)
            } else {
                if (page == null) {
                    childFragmentManager
                            .beginTransaction()
                            .add(R.id.screen_receiver_frame_page_host, ComparisonReceiverPageFragment.newInstance(it))
                            .commit()
                } else {
                    // The saved state is not cleared after use, so each switch back from
                    // fullscreen rebuilds the comparison page from the last state captured.
                    val newPage = if (comparisonReceiverSavedState == null) {
                        ComparisonReceiverPageFragment.newInstance(it)
                    } else {
                        ComparisonReceiverPageFragment().apply {
                            setInitialSavedState(comparisonReceiverSavedState)
                            invokeCommand(it)
                        }
                    }

                    childFragmentManager
                            .beginTransaction()
                            .replace(R.id.screen_receiver_frame_page_host, newPage)
                            .commit()
                }
            }

            drateNixActivity?.setTrajectoryPointerScreenSize(it.screenWidth, it.screenHeight)

            val pointers = command.pointers

            command.pointers = null

            if (pointers != null && !it.behavior.isDistributor) {
                drateNixActivity?.pushTrajectoryPointers(pointers)
            }
        }
    }

    /**
     * Runs the command but does not report readiness; the caller must invoke onReadyChanged
     * separately if needed.
     */
    fun invokeCommand(command: ScreenSharingCommands.Start) {
        this.command = command

        runCommand(command)
    }

    fun onReadyChanged() {
        val command = this.command

        if (command != null) {
            val page = childFragmentManager.findFragmentById(R.id.screen_receiver_frame_page_host)

            command.whenFullscreen {
                if (page is FullscreenReceiverPageFragment) {
                    // A distributor always reports ready as true; other receivers report whether
                    // the fullscreen page says it is ready.
                    if (it.behavior.isDistributor) {
                        drateNixApp?.userSession?.reportScreenReceiverReadyStatus(it.courseId, it.screenSharingId, true)
                    } else {
                        drateNixApp?.userSession?.reportScreenReceiverReadyStatus(it.courseId, it.screenSharingId, page.isReadied)
                    }
                }
            }.whenComparison {
                // Nothing is reported when the page type does not match the command, for example
                // just after a transaction committed but before it runs.
                if (page is ComparisonReceiverPageFragment) {
                    drateNixApp?.userSession?.reportScreenReceiverReadyStatus(it.courseId, it.screenSharingId, page.isReadied())
                }
            }
        }
    }

    @Subscribe
    fun onDocumentThumbnailUpdatedEvent(event: DocumentThumbnailUpdatedEvent) {
        // Handling is moved to the UI thread, and the isAdded check drops events that arrive after
        // the fragment has been detached.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }

            // Only events for the command's course count; a document id with no item in the source
            // is ignored by the null-safe lookup.
            if (command?.courseId == event.courseId) {
                comparisonReceiverSource?.items?.get(event.documentId)?.refreshPageAt(event.pageIndex)
            }
        }
    }

    @Subscribe
    fun onDocumentAnnotationThumbnailUpdatedEvent(event: DocumentAnnotationThumbnailUpdatedEvent) {
        // Same handling as document thumbnails: switch to the UI thread, check the course, then
        // refresh the page at the event's index.
        runOnUi {
            if (!isAdded) {
                return@runOnUi
            }

            if (command?.courseId == event.courseId) {
                comparisonReceiverSource?.items?.get(event.documentId)?.refreshPageAt(event.pageIndex)
            }
        }
    }

}
