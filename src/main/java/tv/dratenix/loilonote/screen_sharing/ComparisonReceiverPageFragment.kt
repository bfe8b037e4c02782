/*
 * A page that shows one screen-sharing Comparison command: it keeps the command in its arguments
 * or saved state, sizes the screen layout to the command's width and height, and asks the parent's
 * shared source to play it. New commands from invokeCommand are stored as pending and applied only
 * while the fragment is resumed, either at once or from onResume. Player readiness changes and
 * screenSharingId changes are reported to the parent ScreenReceiverFrameFragment.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.session.ScreenSharingCommands.Comparison
import tv.dratenix.loilonote.ui.KeepAspectRatioLayout

class ComparisonReceiverPageFragment : Fragment() {
	companion object {
		private val TAG_COMMAND = createTag("command")

		fun newInstance(command: Comparison) = ComparisonReceiverPageFragment().apply {
			arguments = Bundle().apply {
				putParcelable(TAG_COMMAND, command)
			}
		}
	}

	/**
	 * Looked up from the parent on each access, so it is null when the parent is not a
	 * ScreenReceiverFrameFragment.
	 */
	private val source: ComparisonPlayerSource?
		get() = (parentFragment as? ScreenReceiverFrameFragment)?.comparisonReceiverSource

	private var command: Comparison? = null
	private var pendingCommand: Comparison? = null
		set(value) {
			field = value
			handlePendingCommand()
		}

	/**
	 * Without a player view the page counts as ready.
	 */
	fun isReadied() = player?.isReadied ?: true

	private var screenLayout: KeepAspectRatioLayout? = null
	private var player: ComparisonPlayer? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Saved state wins over the original arguments, so a command applied later survives
		// recreation.
		command = (savedInstanceState ?: arguments)?.getParcelable(TAG_COMMAND)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putParcelable(TAG_COMMAND, command)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
			inflater.inflate(R.layout.fragment_comparison_receiver_page, container, false)?.also {
				screenLayout = it.findViewById<View>(R.id.comparison_receiver_page_screen_layout) as? KeepAspectRatioLayout

				player = (it.findViewById<View>(R.id.comparison_receiver_page_player) as? ComparisonPlayer)?.also { player ->
					player.source = source
					player.onReadyChanged = {
						(parentFragment as? ScreenReceiverFrameFragment)?.onReadyChanged()
					}
				}
			}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		super.onViewStateRestored(savedInstanceState)

		command?.let {
			screenLayout?.setTargetSize(it.screenWidth, it.screenHeight)
			source?.play(it)
		}
	}

	override fun onResume() {
		super.onResume()
		handlePendingCommand()
	}

	override fun onDestroyView() {
		super.onDestroyView()

		player?.source = null
	}

	private fun handlePendingCommand() {
		if (!isResumed) return

		val pending = pendingCommand ?: return
		val current = command

		command = pending.also {
			screenLayout?.setTargetSize(it.screenWidth, it.screenHeight)
			source?.play(it)
		}

		// A null current command, or ids 3 and 4, notify the parent; equal ids do not.
		if (current?.screenSharingId != pending.screenSharingId) {
			(parentFragment as? ScreenReceiverFrameFragment)?.onReadyChanged()
		}
	}

	fun invokeCommand(command: Comparison) {
		pendingCommand = command
	}
}
