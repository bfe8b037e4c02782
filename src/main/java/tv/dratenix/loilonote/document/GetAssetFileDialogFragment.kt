/*
 * Shows a progress dialog while a view model loads the file for an asset tag passed in the
 * fragment arguments. Once the activity exists, the fragment observes the view model's progress to
 * update the bar and its result to dismiss and notify a listener, then starts the load. The
 * listener is the parent fragment if it implements OnCompletedListener, otherwise the activity. A
 * failure goes to onGetAssetFileFailed, and a success passes the file with the tag's description.
 */
package tv.dratenix.loilonote.document

import android.app.Dialog
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment

import java.io.File

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.loilonote.view_models.GetAssetFileDialogViewModel
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class GetAssetFileDialogFragment: AppCompatDialogFragment() {
  private var assetTag: AssetTag? = null

  private var viewModel: GetAssetFileDialogViewModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Back presses and outside touches do not dismiss the dialog.
    this.isCancelable = false

    val args = this.arguments
    this.assetTag = args?.getParcelable(ASSET_TAG)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = this.requireContext()

    return HorizontalProgressDialog(context).also { dialog ->
      dialog.setMessage(context.getString(R.string.loading))
      dialog.setButton(
        DialogInterface.BUTTON_NEGATIVE,
        context.getString(R.string.cancel),
        DialogInterface.OnClickListener { _, _ ->
          // 何もしない
        }
      )
    }
  }

  /**
   * Implemented by the parent fragment or the host activity to receive the outcome of the load.
   */
  interface OnCompletedListener {
    fun onGetAssetFileCompleted(file: File, description: String?)
    fun onGetAssetFileFailed(e: Exception)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // The provider is scoped to this fragment, so a recreated fragment gets the same view model
    // instance back.
    this.viewModel = ViewModelProviders.of(this).get(GetAssetFileDialogViewModel::class.java)

    val vm = this.viewModel

    vm?.progress?.observe(this, Observer<Progress> observer@{ progress ->
      if (progress == null) return@observer

      val dialog = this.dialog
      if (dialog is HorizontalProgressDialog) {
        // The dialog's bar takes Int values, so the raw counts are converted before being applied.
        dialog.progressMax = progress.rawMax.toInt()
        dialog.progress = progress.rawCurrent.toInt()
      }
    })

    vm?.result?.observe(this, Observer<Result<File>> observer@{ result ->
      if (result == null) return@observer

      // Delivery is posted to the UI thread and runs only while started and not canceled, so a
      // result arriving while stopped or after cancellation is dropped without dismissing the
      // dialog.
      postOnUi {
        if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && ! result.cancelToken.isCanceled) {
          val listener = ((this.parentFragment as? OnCompletedListener)
            ?: (this.activity as? OnCompletedListener))

          // An exception takes precedence: the dialog closes, the listener gets the failure and
          // the file value is never read.
          result.exception?.let { exception ->
            this.dismiss()

            listener?.onGetAssetFileFailed(exception)
            return@postOnUi
          }

          val file = result.value

          this.dismiss()

          listener?.onGetAssetFileCompleted(file, this.assetTag?.description)
        }
      }
    })

    // The load starts only after both observers are attached.
    vm?.loadAssetFile(this.assetTag)
  }

  private var isStarted = false

  override fun onStart() {
    super.onStart()

    this.isStarted = true
  }

  override fun onStop() {
    super.onStop()

    this.isStarted = false
  }

  companion object {
    private val ASSET_TAG = createTag("asset")

    /**
     * The tag is kept in the arguments so it is restored with the fragment after recreation and
     * read back in onCreate.
     */
    fun newInstance(asset: AssetTag): GetAssetFileDialogFragment {
      return GetAssetFileDialogFragment().also { fragment ->
        fragment.arguments = Bundle().also { b ->
          b.putParcelable(ASSET_TAG, asset)
        }
      }
    }
  }
}
