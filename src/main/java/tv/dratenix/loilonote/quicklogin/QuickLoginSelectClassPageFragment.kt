/*
 * Shows the classes (user groups) of the grade chosen in the parent QuickLoginFrameFragment as
 * checkable buttons in a grid, and lets a tap pick one class. The grades list and both selections
 * live in the parent frame fragment, which the adapter reads and writes through frameFragment, so
 * nothing is shown when the fragment has another parent. Grades come from the view model:
 * onActivityCreated observes its result and asks for a load only when the parent has no grades
 * yet, and pull-to-refresh asks for a reload. Each result is applied on the UI thread, where an
 * error goes to the app bus and a value replaces the grades.
 */
package tv.dratenix.loilonote.quicklogin

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.Grade
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.ui.GridRecyclerView
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.QuickLoginSelectClassPageViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class QuickLoginSelectClassPageFragment : Fragment() {
    inner class Adapter : RecyclerView.Adapter<QuickLoginSelectClassPageFragment.ViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        /**
         * Reads and writes the parent's list. Setting it clears the cached selectedGrade so it is
         * looked up again in the new list, then redraws every row; without a parent frame the
         * setter does nothing.
         */
        var grades: ArrayList<Grade>?
            get() { return frameFragment?.grades; }
            set(value) { frameFragment?.let {
                it.grades = value
                this.selectedGrade = null
                this.notifyDataSetChanged()
            } }

        /**
         * Cached Grade object that matches the parent's selected grade value; null means it has
         * not been resolved yet.
         */
        private var selectedGrade: Grade? = null
        /**
         * Resolves the cache only once, and only when both the grades and the parent's selection
         * exist. For example, a parent selectedGrade of 3 picks the first Grade whose grade field
         * equals 3, and no match leaves the cache null. A later change to the parent's selection
         * is not seen until grades is set again.
         */
        private fun ensureSelectedGrade() {
            if (this.selectedGrade != null) {
                return
            }
            val grades = this.grades ?: return
            val selectedGrade = this@QuickLoginSelectClassPageFragment.frameFragment?.selectedGrade ?: return

            this.selectedGrade = grades.firstOrNull { it -> it.grade == selectedGrade }
        }

        private val selectedClass: UserGroupTag?
            get() { return frameFragment?.selectedClass; }

        /**
         * Resolves first so the count matches the chosen grade; it is zero when no grade matches
         * or userGroups is null.
         */
        override fun getItemCount(): Int {
            this.ensureSelectedGrade()

            return this.selectedGrade?.userGroups?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickLoginSelectClassPageFragment.ViewHolder {
            val view = this.inflater.inflate(R.layout.layout_checked_round_list_button, parent, false)

            return QuickLoginSelectClassPageFragment.ViewHolder(view)
        }

        override fun onBindViewHolder(holder: QuickLoginSelectClassPageFragment.ViewHolder, position: Int) {
            this.ensureSelectedGrade()

            // If the grade or its groups are missing, the holder is left as it was.
            val grade = this.selectedGrade ?: return
            val userGroups = grade.userGroups ?: return
            val userGroup = userGroups[position]

            holder.userGroup = userGroup

            val selectedClass = this.selectedClass
            if (selectedClass != null) {
                // The check compares ids, so any UserGroupTag with the selected id shows as
                // checked.
                holder.isChecked = userGroup.id == selectedClass.id
            } else {
                holder.isChecked = false
            }

            // The listener is set again on every bind so that it captures this row's userGroup.
            holder.setOnClickListener(View.OnClickListener {
                // Taps count only while resumed and when ClickBacklash.accept() returns true; the
                // parent then records the class and all rows are rebound so the check mark moves.
                if (!this@QuickLoginSelectClassPageFragment.isResumed) return@OnClickListener
                if (ClickBacklash.accept()) {
                    this@QuickLoginSelectClassPageFragment.frameFragment?.selectClass(userGroup)
                    this.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Each accessor finds the CheckedTextView by id every time it runs; if that view is missing,
     * setters do nothing and isChecked reads false.
     */
    class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        var userGroup: UserGroupTag? = null
            set(value) {
                // A null group shows empty text.
                field = value

                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.let{ it ->
                    it.setText(value?.name ?: "")
                }
            }

        var isChecked: Boolean
            get() = (this.itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked ?: false
            set(value) { (this.itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.let { it.isChecked = value } }

        fun setOnClickListener(listener: View.OnClickListener) {
            (this.itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.let{ it.setOnClickListener(listener) }
        }
    }

    private var recyclerView: GridRecyclerView? = null
    private var adapter: Adapter? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var viewModel: QuickLoginSelectClassPageViewModel? = null

    /**
     * This is null unless the parent fragment is a QuickLoginFrameFragment.
     */
    val frameFragment get() = this.parentFragment as? QuickLoginFrameFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter is made once per fragment instance and reused by every view that
        // onCreateView builds.
        this.adapter = Adapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_quicklogin_select_class_page, container, false)

        this.swipeRefreshLayout = view.findViewById<View>(R.id.quicklogin_select_class_page_swipe_refresh_layout) as? SwipeRefreshLayout
        this.recyclerView = view.findViewById<View>(R.id.quicklogin_select_class_page_recycler_view) as? GridRecyclerView
        this.recyclerView?.setAdapter(this.adapter)

        // Starts a reload only while resumed; the spinner is stopped when the observer gets a
        // result.
        this.swipeRefreshLayout?.setOnRefreshListener { ->
            if (!this.isResumed) return@setOnRefreshListener

            this.viewModel?.reloadGenericListGrades()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment.
        this.viewModel = ViewModelProviders.of(this).get(QuickLoginSelectClassPageViewModel::class.java)

        val viewModel = this.viewModel

        viewModel?.result?.observe(this, Observer { result ->
            if (null == result) return@Observer

            // The handler is reposted to the UI thread and rechecks the started state there, because
            // the fragment may have stopped between delivery and execution.
            postOnUi { ->
                if (!this@QuickLoginSelectClassPageFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@postOnUi
                // A canceled result is dropped without stopping the spinner.
                if (result.cancelToken.isCanceled) return@postOnUi

                val exception = result.exception

                if (null != exception) {
                    this@QuickLoginSelectClassPageFragment.swipeRefreshLayout?.isRefreshing = false

                    getDrateNixApp(this@QuickLoginSelectClassPageFragment)?.busPost(ExceptionEvent(exception))
                } else {
                    val returnValue = result.value

                    this@QuickLoginSelectClassPageFragment.swipeRefreshLayout?.isRefreshing = false

                    this@QuickLoginSelectClassPageFragment.adapter?.grades = returnValue
                }
            }
        })

        // Skips the first load when the parent already holds grades, as when the view is
        // recreated.
        if (null == this.adapter?.grades) {
            this.viewModel?.reloadGenericListGrades()
        }
    }
}
