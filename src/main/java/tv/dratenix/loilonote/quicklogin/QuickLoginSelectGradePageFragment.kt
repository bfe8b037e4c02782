package tv.dratenix.loilonote.quicklogin

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.Grade
import tv.dratenix.loilonote.ui.GridRecyclerView
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.QuickLoginSelectGradePageViewModel
import tv.dratenix.promise.kotlin.postOnUi

/**
 * Shows the grade list as a grid of checkable buttons; pull-to-refresh reloads it through the view
 * model, and the list and selection are kept in the parent frame fragment rather than here.
 */
class QuickLoginSelectGradePageFragment : Fragment() {

    /**
     * Assigned in onActivityCreated, so a refresh gesture before then finds null and does nothing.
     */
    private var viewModel: QuickLoginSelectGradePageViewModel? = null
    private var adapter: Adapter? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: GridRecyclerView? = null

    /**
     * Returns null when not hosted in a QuickLoginFrameFragment, in which case teacher login,
     * grade selection and grade storage quietly do nothing.
     */
    private fun getFrameFragment(): QuickLoginFrameFragment? {
        return parentFragment as? QuickLoginFrameFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = Adapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_quicklogin_select_grade_page, container, false)

        swipeRefreshLayout = layout.findViewById<View>(R.id.quicklogin_select_grade_page_swipe_refresh_layout) as? SwipeRefreshLayout
        recyclerView = layout.findViewById<View>(R.id.quicklogin_select_grade_page_recycler_view) as? GridRecyclerView
        recyclerView?.adapter = adapter

        layout.findViewById<View>(R.id.quicklogin_select_grade_page_teacher_login_button)?.setOnClickListener {
            getFrameFragment()?.loginAsTeacher()
        }

        // Pulls while the fragment is not resumed are ignored and no reload is requested.
        swipeRefreshLayout?.setOnRefreshListener {
            if (this.isResumed) {
                viewModel?.reloadGenericListGrades()
            }
        }

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the same view model and its pending result are reused when
        // the fragment is recreated by the same provider.
        viewModel = ViewModelProviders.of(this).get(QuickLoginSelectGradePageViewModel::class.java)

        viewModel?.result?.observe(this, Observer { result ->
            result ?: return@Observer

            // The observer may fire while the fragment is being torn down; deferring and then
            // checking the started state keeps stale results from touching views or posting errors.
            postOnUi {
                if (!this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@postOnUi
                }

                // A result whose token was canceled is dropped without stopping the spinner or
                // touching the list.
                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }

                val exception = result.exception
                if (exception != null) {
                    // Both branches stop the spinner; on error the current list is left as it was
                    // and the exception goes to the app bus.
                    swipeRefreshLayout?.isRefreshing = false
                    getDrateNixApp()?.busPost(ExceptionEvent(exception))
                } else {
                    val grades = result.value
                    swipeRefreshLayout?.isRefreshing = false
                    // Goes through the adapter setter, which stores the list in the frame fragment
                    // and redraws.
                    adapter?.grades = grades
                }
            }
        })

        // Loads only when the frame fragment holds no list yet, so coming back to this page reuses
        // the earlier list until the user pulls to refresh.
        if (adapter?.grades == null) {
            viewModel?.reloadGenericListGrades()
        }
    }

    /**
     * Each accessor looks up the CheckedTextView again; if the item layout lacks it, setters have
     * no effect and isChecked reads false.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var grade: Grade? = null
            set(value) {
                // A null grade clears the label to an empty string.
                field = value
                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.text = value?.grade ?: ""
            }

        var isChecked: Boolean
            get() = (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked ?: false
            set(value) {
                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked = value
            }

        fun setOnClickListener(l: View.OnClickListener) {
            (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.setOnClickListener(l)
        }
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Taken from the fragment's context when the adapter is built in onCreate.
         */
        private val inflater = LayoutInflater.from(this@QuickLoginSelectGradePageFragment.context)

        // The grade list and the selection live in the parent frame fragment
        var grades: ArrayList<Grade>?
            get() = getFrameFragment()?.grades
            set(value) {
                // Without a frame fragment the new list is discarded and no redraw happens.
                val frameFragment = getFrameFragment() ?: return
                frameFragment.grades = value
                notifyDataSetChanged()
            }

        val selectedGrade: String?
            get() = getFrameFragment()?.selectedGrade

        override fun getItemCount(): Int {
            // A null list shows zero items.
            return grades?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = inflater.inflate(R.layout.layout_checked_round_list_button, parent, false)
            (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.gravity = Gravity.CENTER
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val grade = grades?.get(position) ?: return
            holder.grade = grade
            // Matching is by grade string, so with a selected grade of "3" every row whose grade
            // is "3" is checked.
            holder.isChecked = grade.grade == selectedGrade
            // Rebinding replaces the listener, so each click acts on the grade currently shown in
            // that row.
            holder.setOnClickListener(View.OnClickListener {
                // Clicks count only while resumed and when ClickBacklash.accept() returns true.
                if (this@QuickLoginSelectGradePageFragment.isResumed && ClickBacklash.accept()) {
                    getFrameFragment()?.selectGrade(grade)
                    // A full redraw is needed so the previously checked row is rebound and
                    // unchecked.
                    notifyDataSetChanged()
                }
            })
        }

    }
}
