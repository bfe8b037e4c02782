/*
 * Pops the fragment's back stack, then shows an AnnotationAbortedDialogFragment;
 * NetworkStatusUpdate passes this action to handleException when going offline while drawing.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.submission.AnnotationAbortedDialogFragment

class AbortedDialogAction(val parent: NetworkStatusUpdate) : () -> Unit {
    override fun invoke() {
        parent.fragment.getBackStackManager()?.popBackStack()

        val dialog = AnnotationAbortedDialogFragment()
        dialog.show(parent.fragment.childFragmentManager, null)
    }
}
