/*
 * Shows the members of the class chosen in the parent quick login frame as a grid of checkable
 * buttons and lets the user pick one. The member list and the selected user are kept in the parent
 * QuickLoginFrameFragment, and the adapter reads and writes them there. Loads go through the view
 * model, and their results come back through the LiveData observer registered in
 * onActivityCreated. onStart asks for a load only when the parent holds no list, and
 * pull-to-refresh asks for one while the fragment is resumed.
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

import java.util.ArrayList

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.ui.GridRecyclerView
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.QuickLoginSelectUserPageViewModel
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi

class QuickLoginSelectUserPageFragment: Fragment() {
    private var viewModel: QuickLoginSelectUserPageViewModel? = null

    private lateinit var adapter: Adapter

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: GridRecyclerView? = null

    /**
     * Looked up on each access. Without a QuickLoginFrameFragment parent, reloads pass a null
     * class, the adapter reports zero items, and setClassMembers does nothing.
     */
    private val frameFragment: QuickLoginFrameFragment?
        get() = parentFragment as? QuickLoginFrameFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built once per fragment instance rather than in onCreateView, so a recreated view reuses
        // the same adapter and the inflater it took from the attached context.
        adapter = Adapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_quicklogin_select_user_page, container, false)

        swipeRefreshLayout = view.findViewById<View>(R.id.quicklogin_select_user_page_swipe_refresh_layout) as? SwipeRefreshLayout

        recyclerView = view.findViewById<View>(R.id.quicklogin_select_user_page_recycler_view) as? GridRecyclerView
        recyclerView?.adapter = adapter

        // A pull made while not resumed starts no load, and nothing here clears the spinner; only
        // the result observer turns it off.
        swipeRefreshLayout?.setOnRefreshListener {
            if (isResumed) {
                viewModel?.reloadGenericListUserGroupMembers(frameFragment?.selectedClass)
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        viewModel = ViewModelProviders.of(this).get(QuickLoginSelectUserPageViewModel::class.java)

        // The observer is bound to the fragment's lifecycle, not the view's, so it stays
        // registered while the view is torn down and recreated.
        viewModel?.result?.observe(this, Observer<Result<ArrayList<UserTag>>>{ r ->
            if (r == null) {
                return@Observer
            }

            // The result is handled on the UI thread and only while started; a result that arrives
            // otherwise is dropped without clearing the refresh indicator.
            postOnUi{
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // A canceled result leaves both the list and the refresh indicator as they
                    // were.
                    if (r.cancelToken.isCanceled) {
                        return@postOnUi
                    }

                    val exception = r.exception
                    if (exception != null) {
                        swipeRefreshLayout?.isRefreshing = false
                        // On failure the previous list stays on screen, and the error goes to the
                        // app's event bus as an ExceptionEvent.
                        getDrateNixApp(this@QuickLoginSelectUserPageFragment)?.busPost(ExceptionEvent(exception))
                    } else {
                        // A null value is stored as it is, so the grid then shows zero items.
                        val classMembers = r.getValue() as ArrayList<UserTag>?

                        swipeRefreshLayout?.isRefreshing = false
                        adapter.setClassMembers(classMembers)
                    }
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Loads only while the parent has no list. For example, returning to this page after
        // members were loaded reuses them without a new request.
        if (adapter.getClassMembers() == null) {
            viewModel?.reloadGenericListUserGroupMembers(frameFragment?.selectedClass)
        }
    }

    /**
     * Each access looks up the CheckedTextView again, and every member does nothing if that view
     * is missing.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setOnClickListener(l: View.OnClickListener) {
            (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.setOnClickListener(l)
        }

        var isChecked: Boolean
            get() = (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked ?: false
            set(value) {
                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.isChecked = value
            }

        var user: UserTag? = null
            set(value) {
                field = value

                (itemView.findViewById<View>(R.id.checked_round_list_button_content) as? CheckedTextView)?.also {
                    // A null user shows empty text.
                    it.text = field?.name ?: ""
                }
            }
    }

    inner class Adapter: RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        fun setClassMembers(value: ArrayList<UserTag>?) {
            // Storing the list in the parent and redrawing happen together, and neither happens
            // without a parent frame.
            frameFragment?.also {
                it.classMembers = value
                notifyDataSetChanged()
            }
        }

        fun getClassMembers() = frameFragment?.classMembers

        val selectedUser: UserTag?
            get() = frameFragment?.selectedUser

        override fun getItemCount() = getClassMembers()?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(inflater.inflate(R.layout.layout_checked_round_list_button, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            getClassMembers()?.also {
                // A null entry returns early, so a recycled holder keeps the user, the check state
                // and the click listener it was last bound with.
                val user = it[position] ?: return

                holder.user = user

                // The check is decided by id. For example, with a selected id of 7, only rows
                // whose user id is 7 are checked.
                selectedUser?.also { selectedUser ->
                    holder.isChecked = user.id == selectedUser.id
                } ?: run {
                    holder.isChecked = false
                }

                // Each bind replaces the listener with one that captures this row's user. The full
                // redraw after a selection unchecks the old row and checks the new one.
                holder.setOnClickListener(View.OnClickListener { view ->
                    if (isResumed && ClickBacklash.accept()) {
                        frameFragment?.selectUser(user)
                        notifyDataSetChanged()
                    }
                })
            }
        }


    }
}
