/*
 * Shows progress while a material box item is deleted, keeping the view item in the fragment
 * arguments rather than in fields. Its view model comes from ViewModelProviders scoped to this
 * fragment, and runPromise hands it the item read back from the arguments. On success the item
 * goes to the parent fragment if it implements OnDeleteItemListener, otherwise to the activity if
 * that does.
 */
package tv.dratenix.loilonote.material_box

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import tv.dratenix.loilonote.model.MaterialBoxItem
import tv.dratenix.loilonote.view_models.MaterialBoxDeleteProgressDialogViewModel
import tv.dratenix.loilonote.view_models.MaterialBoxEditProgressDialogViewModel

/**
 * アイテム削除用のプログレスダイアログ
 */
class MaterialBoxDeleteProgressDialogFragment : MaterialBoxEditProgressDialogFragment() {

    /* internal interface */

    interface OnDeleteItemListener {
        /**
         * アイテムの削除に成功した
         */
        fun onDeleteItemSucceeded(target: MaterialBoxItem)
    }

    /* public methods */

    companion object {
        /**
         * Bundle key shared by newInstance, runPromise and targetItem, so all three read and write
         * the same entry.
         */
        private var VIEW_ITEM_TAG = "view_item"

        /**
         * 新しいインスタンスを作成する
         */
        fun newInstance(viewItem: MaterialBoxViewItem): MaterialBoxDeleteProgressDialogFragment {
            return MaterialBoxDeleteProgressDialogFragment().also { fragment ->
                fragment.arguments = Bundle().also { bundle ->
                    bundle.putParcelable(VIEW_ITEM_TAG, viewItem)
                }
            }
        }
    }

    /* override methods */

    override fun getMaterialBoxEditProgressDialogViewModel(): MaterialBoxEditProgressDialogViewModel? {
        return ViewModelProviders.of(this).get(MaterialBoxDeleteProgressDialogViewModel::class.java)
    }

    override fun runPromise() {
        val viewItem = arguments?.getParcelable<MaterialBoxViewItem>(VIEW_ITEM_TAG)
        // Deletion goes through the shared edit call, passing the view item and no destination.
        viewModel?.editMaterialBoxItem(viewItem, null)
    }

    override fun onSucceeded() {
        // targetItem rereads the arguments, so missing arguments or a missing item throw here
        // before any listener is called.
        val targetItem = this.targetItem ?: throw NullPointerException()

        // 自分の親フラグメントがリスナになるか、そうでなければ自分がアクティビティにキャストされる
        val listener = parentFragment as? OnDeleteItemListener ?: activity as? OnDeleteItemListener

        // If neither the parent fragment nor the activity implements the interface, the success
        // goes unreported.
        listener?.onDeleteItemSucceeded(targetItem)
    }

    override fun onFailed() {
        // 特に何もしない
    }

    /* private methods */

    private val targetItem: MaterialBoxItem?
        get() = arguments?.getParcelable<MaterialBoxViewItem>(VIEW_ITEM_TAG)?.item
}
