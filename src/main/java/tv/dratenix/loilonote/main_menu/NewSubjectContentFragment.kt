/*
 * Runs the page where the user types a new subject name and then moves to the next page based on
 * subjects that already share that name. Text edits drive three things in order: the adapter's
 * prefix filter, whether the suggestion list shows, and whether the create button is enabled. A
 * view model loads the candidate names, and the observer feeds them into the adapter. Submitting
 * shows a GetSameNameSubjectsDialogFragment, and this class implements that dialog's completion
 * listener to pick one of five follow-up pages through the parent PageHostFragment. View
 * references are set in onCreateView and cleared in onDestroyView, so every handler reaches them
 * through null-safe calls.
 */
package tv.dratenix.loilonote.main_menu

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.OnGoBackListener
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimplePageHeaderFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.session.SameNameSubjects
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.NewSubjectContentViewModel
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.support.LoiLog

class NewSubjectContentFragment : Fragment(), OnGoBackListener, GetSameNameSubjectsDialogFragment.OnCompletedListener {

    companion object {
        private val USER_GROUP_TAG = createTag("user_group")

        /**
         * The class loader passed to the Bundle is UserGroupTag's own, so the parcelable group can
         * be read back in onCreate and onActivityCreated.
         */
        fun newInstance(group: UserGroupTag): NewSubjectContentFragment {
            val fragment = NewSubjectContentFragment()
            val args = Bundle(UserGroupTag::class.java.classLoader)
            args.putParcelable(USER_GROUP_TAG, group)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Read from the arguments in onCreate. If it is null, requestCreateSubject returns without
     * showing the dialog.
     */
    private var userGroup: UserGroupTag? = null
    private var recyclerView: RecyclerView? = null
    private var createButton: View? = null
    private var adapter: Adapter? = null
    private var viewModel: NewSubjectContentViewModel? = null

    var editText: EditText? = null

    /**
     * Null when the parent is not a PageHostFragment. Every navigation call in
     * onGetSameNameSubjectsCompleted then returns without doing anything.
     */
    val pageHostFragment: PageHostFragment? get() = parentFragment as? PageHostFragment

    /**
     * The list shows only when the filter leaves at least one item and the field has focus. For
     * example, typing the exact text of the only candidate leaves zero items, so the list is
     * hidden.
     */
    fun updateSuggestionVisibility() {
        val adapter = this.adapter
        val editText = this.editText
        val recyclerView = this.recyclerView

        if (adapter != null && editText != null && adapter.itemCount > 0 && editText.hasFocus()) {
            recyclerView?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.GONE
        }
    }

    private fun updateCreateButtonEnable() {
        val editText = this.editText
        val text = editText?.text?.toString()

        // Whitespace-only text counts as non-empty and enables the button.
        createButton?.isEnabled = !text.isNullOrEmpty()
    }

    fun hideSoftInput() {
        // Without a window token (the view is not attached), there is nothing to hide, so it
        // returns early.
        val token = editText?.windowToken ?: return

        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(token, 0)
    }

    override fun onGoBack() {
        hideSoftInput()
    }

    override fun prepareDismiss() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userGroup = arguments?.getParcelable<UserGroupTag>(USER_GROUP_TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_new_subject_content, container, false)

        adapter = Adapter()

        // Each view is fetched with a safe cast, so a missing or differently typed view leaves its
        // field null and later calls on it do nothing.
        editText = view.findViewById<View>(R.id.new_subject_content_edit_text) as? EditText
        createButton = view.findViewById<View>(R.id.new_subject_content_create_button)
        recyclerView = (view.findViewById<View>(R.id.new_subject_content_recycler_view) as? RecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@NewSubjectContentFragment.context)
            adapter = this@NewSubjectContentFragment.adapter
        }

        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val str = s.toString()
                // The filter must be set before updateSuggestionVisibility runs, because that
                // method reads the adapter's filtered itemCount.
                adapter?.filterString = str

                updateSuggestionVisibility()
                updateCreateButtonEnable()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        editText?.setOnFocusChangeListener { _, _ ->
            updateSuggestionVisibility()
        }
        // Enter on key-down starts creation and consumes the event; every other key or action is
        // passed on. Unlike the button path, this path skips the resumed and ClickBacklash checks.
        editText?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                requestCreateSubject()
                true
            } else {
                false
            }
        }
        createButton?.setOnClickListener {
            // Clicks that arrive while the fragment is not resumed are dropped. The request goes
            // ahead only when ClickBacklash.accept() returns true.
            if (!isResumed) return@setOnClickListener

            if (ClickBacklash.accept()) {
                requestCreateSubject()
            }
        }

        updateCreateButtonEnable()

        return view
    }

    private fun requestCreateSubject() {
        handleException {
            hideSoftInput()

            // If the group or the text is missing, the wrapped block returns early and no dialog
            // is shown.
            val requestUserGroup = userGroup ?: return@handleException
            val subjectName = editText?.text?.toString() ?: return@handleException

            val dialogFragment = GetSameNameSubjectsDialogFragment.newInstance(requestUserGroup, subjectName)
            // The dialog is added to childFragmentManager, which makes it a child of this
            // fragment.
            dialogFragment.show(childFragmentManager, null)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment through ViewModelProviders.of(this).
        val viewModel = ViewModelProviders.of(this).get(NewSubjectContentViewModel::class.java)
        // Null results are skipped. Inside postOnUi, canceled results are dropped, and errors are
        // only logged, so the previous suggestions stay in place.
        viewModel.result.observe(this, Observer { result ->
            if (result == null) return@Observer

            postOnUi {
                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }

                val error = result.exception

                if (error != null) {
                    LoiLog.w("Failed to list subject suggestion names.", error)
                    return@postOnUi
                }

                adapter?.load(result.value)
                updateSuggestionVisibility()
            }
        })

        // The group is read from the arguments again instead of the userGroup field; both come
        // from the same argument key.
        val userGroup = arguments?.getParcelable<UserGroupTag>(USER_GROUP_TAG)

        this.viewModel = viewModel

        // Suggestions are requested every time onActivityCreated runs.
        viewModel.loadListSubjectSuggestionNames(userGroup)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter and layout manager are detached before the references are dropped, so the
        // RecyclerView stops holding the adapter, and through it this fragment.
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        createButton = null
        editText = null
        adapter = null
    }

    /**
     * On open, the entering page slides in from the right and the exiting page fades left. Close
     * is the mirror. A removal with no transit and no animation uses stable_short.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            } else {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
        }

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
            } else {
                // The host is asked to adjust page order before this page slides out.
                pageHostFragment?.adjustPageContentOrder()
                AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
            }
        }

        if (transit == 0 && !enter && nextAnim == 0) {
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }


    /**
     * Matches owned by others take precedence over the user's own. For example, one other plus two
     * mine goes to the join-confirmation page for others[0]. Two or more others go to the conflict
     * list. With no others, one or many of mine go to the add-course confirmation or the list.
     * With no matches at all, the page to create the subject and course from the typed name opens.
     */
    override fun onGetSameNameSubjectsCompleted(subjects: SameNameSubjects) {
        if (subjects.others.size > 0) {
            if (subjects.others.size == 1) {
                val parent = pageHostFragment ?: return

                parent.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.confirm_join_to_subject)),
                        ConfirmJoinToSubjectContentFragment.newInstance(subjects.userGroup, subjects.others[0])
                )
            } else {
                val parent = pageHostFragment ?: return

                parent.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.select_existing_course), subjects.userGroup.name),
                        ConflictOtherTeachersSubjectContentFragment.newInstance(subjects.userGroup, subjects.others)
                )
            }
        } else if (subjects.mine.size > 0) {
            if (subjects.mine.size == 1) {
                val parent = pageHostFragment ?: return

                parent.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.confirm_add_course)),
                        ConfirmCreateCourseContentFragment.newInstance(subjects.userGroup, subjects.mine[0])
                )
            } else {
                val parent = pageHostFragment ?: return

                parent.goToNextPage(
                        SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.select_existing_course), subjects.userGroup.name),
                        ConflictMySubjectContentFragment.newInstance(subjects.userGroup, subjects.mine)
                )
            }
        } else {
            val parent = pageHostFragment ?: return

            parent.goToNextPage(
                    SimplePageHeaderFragment.newInstance(SimplePageHeaderFragment.LEFT_BUTTON_TYPE_BACK, getString(R.string.confirm_add_course)),
                    ConfirmCreateSubjectAndCourseContentFragment.newInstance(subjects.userGroup, subjects.subjectName)
            )
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * id is the name's index in the last loaded candidate list, and getItemId returns it.
     */
    data class Item(val id: Long, val text: String)

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        private val inflater = LayoutInflater.from(this@NewSubjectContentFragment.context)
        private val items = ArrayList<Item>()
        private val filteredItems = ArrayList<Item>()

        /**
         * Backing value for filterString. The setter refilters only when the value actually
         * changes, so repeated identical text does no work.
         */
        private var _filterString: String = ""
        var filterString: String
            get() = _filterString
            set(value) {
                if (_filterString != value) {
                    _filterString = value
                    applyFilter()
                }
            }

        // Suggests only names that extend the typed text, not the exact match.
        private fun applyFilter() {
            // startsWith is case-sensitive. An empty filter keeps every item except empty names.
            // For example, with items Math and Mathematics and the filter Math, only Mathematics
            // remains.
            val filterString = _filterString

            filteredItems.clear()

            for (item in items) {
                if (item.text.startsWith(filterString) && item.text != filterString) {
                    filteredItems.add(item)
                }
            }

            // The whole list is refreshed, since the filtered contents may change at any position.
            notifyDataSetChanged()
        }

        /**
         * Replaces all candidates, renumbers ids from 0, and reapplies the current filter, so a
         * load arriving after the user has typed is already filtered.
         */
        fun load(candidates: List<String>) {
            items.clear()
            candidates.forEachIndexed { index, s ->
                items.add(Item(index.toLong(), s))
            }
            applyFilter()
        }

        override fun getItemId(position: Int): Long {
            return filteredItems[position].id
        }

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.layout_suggestion_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView

            (view.findViewById<View>(R.id.suggestion_item_text) as? TextView)?.let {
                // Reads from filteredItems, the same list that getItemCount and getItemId use, so
                // the position lines up with the displayed items.
                val item = filteredItems[position]

                it.text = item.text
                // Setting the text fires the TextWatcher. The filter then becomes the chosen name,
                // and that exact match drops out of the suggestions. The cursor moves to the end
                // of the text before the keyboard is hidden.
                view.setOnClickListener { _ ->
                    editText?.setText(item.text)
                    editText?.setSelection(item.text.length)

                    this@NewSubjectContentFragment.hideSoftInput()
                }
            }
        }
    }
}
