/*
 * Shows a spinner dialog that cannot be dismissed by the user while a tunnel lock or unlock runs
 * in TunnelLockDialogViewModel. The checked argument picks the direction and the message. A result
 * is observed, then handled on a later UI post. The dialog dismisses itself, then either posts the
 * exception to the app bus or tells an OnTunnelLockListener that the operation succeeded. The
 * observer is registered before the operation starts, so the result is not missed.
 */
package tv.dratenix.loilonote.main_menu

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.ui.SpinnerProgressDialog
import tv.dratenix.loilonote.view_models.TunnelLockDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class TunnelLockDialogFragment : AppCompatDialogFragment() {
  companion object {
    private const val CHECKED_TAG = "checked"

    /**
     * The flag goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment, so isLocked still reads the same value.
     */
    fun newInstance(checked: Boolean): TunnelLockDialogFragment {
      return TunnelLockDialogFragment().also {
        it.arguments = Bundle().also {
          it.putBoolean(CHECKED_TAG, checked)
        }
      }
    }
  }

  public interface OnTunnelLockListener {
    fun onLockTunnelSucceeded()
    fun onUnlockTunnelSucceeded()
  }

  private var viewModel: TunnelLockDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The user cannot close the dialog with back or an outside tap while the operation is running.
    isCancelable = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    return SpinnerProgressDialog(context).apply {
      if (isLocked) {
        setMessage(context.getString(R.string.lock_tunnel))
      } else {
        setMessage(context.getString(R.string.unlock_tunnel))
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
    // configuration changes.
    viewModel = ViewModelProviders.of(this).get(TunnelLockDialogViewModel::class.java)
    viewModel?.result?.observe(this, Observer { result: Result<Unit>? ->
      result ?: return@Observer

      // Posting defers the handling, and the started check skips it when the fragment has gone
      // to the background, so dismiss never runs on a stopped fragment.
      postOnUi {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
          dismiss()

          // A canceled result still dismisses the dialog but reports nothing, neither an error nor
          // success.
          if (!result.cancelToken.isCanceled) {
            val exception = result.exception
            if (exception != null) {
              // If getDrateNixApp() returns null, the exception is not reported anywhere.
              getDrateNixApp()?.busPost(ExceptionEvent(exception))
            } else {
              result.value.let {
                // The parent fragment is tried first, then the activity. If neither implements
                // OnTunnelLockListener, success goes unreported.
                if (isLocked) {
                  ((parentFragment as? OnTunnelLockListener) ?: (activity as? OnTunnelLockListener))?.onLockTunnelSucceeded()
                } else {
                  ((parentFragment as? OnTunnelLockListener) ?: (activity as? OnTunnelLockListener))?.onUnlockTunnelSucceeded()
                }
              }
            }
          }
        }
      }
    })

    if (isLocked) {
      viewModel?.lockTunnel()
    } else {
      viewModel?.unlockTunnel()
    }
  }

  /**
   * If the argument is missing, this is false, so the unlock path and message are used.
   */
  private val isLocked: Boolean
    get() = arguments?.getBoolean(CHECKED_TAG) ?: false
}
