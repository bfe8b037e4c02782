/*
 * Shows a full-screen dialog without a title that lists UserTag entries from the view model and
 * passes a tapped entry to the parent frame fragment. onCreate builds the adapter, onCreateView
 * attaches it and wires pull-to-refresh and the close button, and onActivityCreated observes the
 * view model's result before starting the first load. Each result is applied later on the UI
 * queue. An error stops the spinner and posts an ExceptionEvent on the app bus. A value replaces
 * the adapter's list. Taps count only while the fragment is resumed and ClickBacklash.accept()
 * returns true.
 */
package tv.dratenix.loilonote.quicklogin

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import java.util.ArrayList

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.ui.GridRecyclerView
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.QuickLoginSelectTeacherDialogViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class QuickLoginSelectTeacherDialogFragment : AppCompatDialogFragment() {

    private var recyclerView: GridRecyclerView? = null
    internal var adapter: Adapter? = null

    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var viewModel: QuickLoginSelectTeacherDialogViewModel? = null

    /**
     * Returns null when there is no parent or the parent is another type, so item taps then do
     * nothing.
     */
    internal fun getFrameFragment(): QuickLoginFrameFragment? {
        return parentFragment as? QuickLoginFrameFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog_FullScreen_SlideUp)

        // The adapter is created here so it already exists when onCreateView attaches it to the
        // recycler view.
        this.adapter = Adapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_quicklogin_select_teacher_dialog, container, false)
        // The safe casts leave these fields null if the layout lacks the views, and every later
        // use is null-safe.
        this.swipeRefreshLayout = view.findViewById<View>(R.id.quicklogin_select_teacher_dialog_swipe_refresh_layout) as? SwipeRefreshLayout
        this.recyclerView = view.findViewById<View>(R.id.quicklogin_select_teacher_dialog_recycler_view) as? GridRecyclerView
        this.recyclerView?.adapter = this.adapter
        this.swipeRefreshLayout?.setOnRefreshListener {
            if (isResumed) {
                viewModel?.reloadGenericListTeachersInSchool()
            }
        }
        view.findViewById<View>(R.id.quicklogin_select_teacher_dialog_close_button)?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                dismiss()
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment, and the observer is bound to the fragment's
        // lifecycle.
        this.viewModel = ViewModelProviders.of(this).get(QuickLoginSelectTeacherDialogViewModel::class.java)
        this.viewModel?.result?.observe(this, Observer<Result<ArrayList<UserTag>>?> { result ->
            if (result == null) {
                return@Observer
            }
            // The observer re-checks state on the UI queue: a result delivered after the dialog
            // stops is dropped, so the list and spinner are not touched while the fragment is not
            // started.
            postOnUi {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }
                // A canceled result returns before the spinner is touched.
                if (result.cancelToken.isCanceled) { // ignore
                    return@postOnUi
                }

                val exception = result.exception
                if (exception != null) {

                    // The spinner is stopped before the event is posted, so a failed
                    // pull-to-refresh also ends its animation.
                    this@QuickLoginSelectTeacherDialogFragment.swipeRefreshLayout?.isRefreshing = false

                    drateNixApp?.busPost(ExceptionEvent(exception))
                    return@postOnUi
                }
                val teachers = result.value
                this@QuickLoginSelectTeacherDialogFragment.swipeRefreshLayout?.isRefreshing = false
                // The setter calls notifyDataSetChanged, and a null value empties the list because
                // getItemCount then returns 0.
                this@QuickLoginSelectTeacherDialogFragment.adapter?.teachers = teachers
            }
        })

        // The first load starts only after the observer is registered.
        this.viewModel?.loadGenericListTeachersInSchool()
    }

    internal inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        var teachers: ArrayList<UserTag>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int {
            return this.teachers?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = this.inflater.inflate(R.layout.layout_checked_round_list_button, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Without a list, the holder is left as previously bound.
            val teacher = this.teachers?.get(position) ?: return
            holder.user = teacher
            // Holders are recycled, so the checked state is reset on every bind.
            holder.isChecked = false
            // Each bind replaces the previous listener, so a tap always selects the teacher of the
            // current position.
            holder.setOnClickListener(View.OnClickListener {
                if (isResumed && ClickBacklash.accept()) {
                    getFrameFragment()?.selectTeacher(teacher)
                }
            })
        }

    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var user: UserTag? = null
            set(value) {
                // A null user or a null name shows empty text.
                field = value
                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView?)?.text = value?.name ?: ""
            }

        /**
         * The checked state is read from and stored in the CheckedTextView, so the holder keeps no
         * copy of it.
         */
        var isChecked: Boolean
            get() = (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked ?: false
            set(value) {
                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked = value
            }

        /**
         * The listener goes on the inner CheckedTextView and not on itemView, so only taps on that
         * view are handled.
         */
        fun setOnClickListener(l: View.OnClickListener) {
            (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView?)?.setOnClickListener(l)
        }

    }

}
