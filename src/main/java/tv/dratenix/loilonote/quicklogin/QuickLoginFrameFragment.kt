package tv.dratenix.loilonote.quicklogin

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.startSettingsActivity
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.model.Grade
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.session.UserSessionCore
import tv.dratenix.loilonote.sign_in.FullySignOutDialogFragment
import tv.dratenix.loilonote.ui.SlimFragmentPagerAdapter
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.utils.Math2D

class QuickLoginFrameFragment
()
    : Fragment()
    , QuickLoginSettingsDialogFragment.OnConfirmedListener
    , QuickLoginConfirmLogOutDialogFragment.OnConfirmedListener
    , FullySignOutDialogFragment.OnFullySignOutListener
    , QuickLoginConfirmDialogFragment.InteractionListener
    , QuickLoginDialogFragment.InteractionListener
    , QuickLoginTeacherPasswordInputDialogFragment.InteractionListener
    , SupportBackKey
{

    class Adapter
    (
        fragmentManager: FragmentManager
    )
        : SlimFragmentPagerAdapter
        (
            fragmentManager
        )
    {

        companion object
        {

            private const val FIRST_ITEM_ID = 1L

        }

        // State that can be parceled and is shared by saveState and restoreState. pages holds one
        // id per visible page and always starts with FIRST_ITEM_ID. maxItemId is the highest id
        // ever handed out.
        class State
        (
                var maxItemId: Long = Adapter.FIRST_ITEM_ID,
                val pages: MutableList<Long> = mutableListOf<Long>(Adapter.FIRST_ITEM_ID)
                ,
                var grades: ArrayList<Grade>? = null,
                var selectedGrade: String? = null,
                var selectedClass: UserGroupTag? = null,
                var classMembers: ArrayList<UserTag>? = null,
                var selectedUser: UserTag? = null
        )
            : Parcelable
        {

            companion object
            {

                @JvmField
                val CREATOR: Parcelable.Creator<State?> = object : Parcelable.Creator<State?>
                {

                    override fun createFromParcel
                    (
                            source: Parcel?
                    )
                        : State?
                    {

                        if (source == null) return null

                        // Fields are read in the same order writeToParcel writes them, so any new
                        // field has to be added in the same place in both.
                        return State(
                                source.readLong(),
                                source.createLongArray()?.toMutableList() ?: ArrayList<Long>()
                                ,
                                source.createTypedArrayList(Grade.CREATOR),
                                source.readString(),
                                source.readParcelable(UserGroupTag::class.java.classLoader),
                                source.createTypedArrayList(UserTag.CREATOR),
                                source.readParcelable(UserTag::class.java.classLoader)
                        )
                    }

                    override fun newArray
                    (
                            size: Int
                    )
                        : Array<State?>
                    {

                        return arrayOfNulls<State>(size)
                    }

                }

            }

            override fun writeToParcel
            (
                    dest: Parcel?,
                    flags: Int
            )
            {

                // The order here must match createFromParcel exactly.
                dest?.writeLong(maxItemId)

                dest?.writeLongArray(pages.toLongArray ())

                dest?.writeTypedList(grades)
                dest?.writeString(selectedGrade)
                dest?.writeParcelable(selectedClass, 0)
                dest?.writeTypedList(classMembers)
                dest?.writeParcelable(selectedUser, 0)
            }

            override fun describeContents(): Int
            {

                return 0
            }

        }

        private var currentState = State()

        var grades: ArrayList<Grade>?
            get
            ()
            {

                return currentState.grades
            }

            set(value)
            {

                currentState.grades = value
            }

        var selectedGrade: String?
            get
            ()
            {

                return currentState.selectedGrade
            }

            set(value)
            {

                // Selecting the same grade again keeps the class, member and user choices and the
                // pages already built.
                if(currentState.selectedGrade == value) return

                // Changing the grade cuts the wizard back to the grade page only, because every
                // later page depended on the old grade.
                while(currentState.pages.size > 1)
                {

                    currentState.pages.removeAt(currentState.pages.size - 1)
                }

                currentState.selectedGrade = value
                currentState.selectedClass = null
                currentState.classMembers = null
                currentState.selectedUser = null

                // Page ids only ever grow through maxItemId, so a page rebuilt after a change in
                // selection gets a new id and the pager drops the old fragment instead of reusing
                // it. With one grade page, selecting a grade trims to [1] and appends 2.
                currentState.pages.add(++currentState.maxItemId)
            }

        var selectedClass: UserGroupTag?
            get
            ()
            {

                return currentState.selectedClass
            }

            set(value)
            {

                // Classes compare by id, so a new object for the same class leaves the later state
                // alone. Null equals null, so clearing twice does nothing.
                if(currentState.selectedClass?.id == value?.id) return

                // Keeps the grade and class pages and drops everything after them before the
                // member page is added again.
                while(currentState.pages.size > 2)
                {

                    currentState.pages.removeAt(currentState.pages.size - 1)
                }

                currentState.selectedClass = value
                currentState.classMembers = null
                currentState.selectedUser = null

                // The new page gets a fresh id, so the pager drops any fragment kept from an
                // earlier class.
                currentState.pages.add(++currentState.maxItemId)
            }

        var classMembers: ArrayList<UserTag>?
            get
            ()
            {

                return currentState.classMembers
            }

            set(value)
            {

                currentState.classMembers = value
            }

        var selectedUser: UserTag?
            get
            ()
            {

                return currentState.selectedUser
            }

            set(value)
            {

                // Users compare by id, as classes do, so picking the same user again does not
                // rebuild the last page.
                if(currentState.selectedUser?.id == value?.id) return

                // Keeps the first three pages, so the pager never holds more than four pages,
                // which matches the four cases in getItem.
                while(currentState.pages.size > 3)
                {

                    currentState.pages.removeAt(currentState.pages.size - 1)
                }

                currentState.selectedUser = value

                currentState.pages.add(++currentState.maxItemId)
            }

        override fun getItemId
        (
                position: Int
        )
            : Long
        {

            // The id is the page's entry in pages, not its position, so a page keeps its id until
            // a selection change drops it.
            return currentState.pages[position]
        }

        override fun getCount
        (
        )
            : Int
        {

            return currentState.pages.size
        }

        override fun getItem
        (
                position: Int
        )
            : Fragment?
        {

            var fragment: Fragment? = null

            // Position decides the page type: grade, class, user, then the transparent last page.
            // Any other position gives null.
            when(position)
            {

                0 ->
                {

                    fragment = QuickLoginSelectGradePageFragment()

                    return fragment
                }
                1 ->
                {

                    fragment = QuickLoginSelectClassPageFragment()

                    return fragment
                }
                2 ->
                {

                    fragment = QuickLoginSelectUserPageFragment()

                    return fragment
                }
                3 ->
                {

                    fragment = QuickLoginTransparentPageFragment()

                    return fragment
                }
            }

            return fragment
        }

        override fun saveState
        (
        )
            : Parcelable?
        {

            // The live state object is returned as it is, not a copy.
            return currentState
        }

        override fun restoreState
        (
                state: Parcelable?,
                loader: ClassLoader?
        )
        {

            // Anything that is not a State is ignored, which keeps the current pages.
            if(state !is State) return

            this.currentState = state

            // Tells the pager that the count and the item ids may both have changed.
            notifyDataSetChanged()
        }

    }

    private var backKeyOwnership: FragmentIndex? = null

    private var wizardLayout: QuickLoginWizardLayout? = null

    private var labelsHost: View? = null

    private var schoolNameLabel: TextView? = null

    private var gradeLabel: CheckedTextView? = null

    private var classLabel: CheckedTextView? = null

    private var userLabel: CheckedTextView? = null

    private var beforeButton: View? = null

    private var nextButton: View? = null

    private var navigationBullets: ArrayList<CheckBox?>? = null

    private var viewPager: ViewPager? = null

    private var quickLoginPopup: PopupWindow? = null

    private var adapter: Adapter? = null

    var grades: ArrayList<Grade>?
        get
        ()
        {

            return adapter?.grades
        }

        set(value)
        {

            adapter?.grades = value
        }

    val selectedGrade: String?
        get
        ()
        {

            return adapter?.selectedGrade
        }

    val selectedClass: UserGroupTag?
        get
        ()
        {

            return adapter?.selectedClass
        }

    var classMembers: ArrayList<UserTag>?
        get
        ()
        {

            return adapter?.classMembers
        }

        set(value)
        {

            adapter?.classMembers = value
        }

    val selectedUser: UserTag?
        get
        ()
        {

            return adapter?.selectedUser
        }

    override fun onCreate
    (
            savedInstanceState: Bundle?
    )
    {

        super.onCreate(savedInstanceState)

        adapter = Adapter(childFragmentManager)
    }

    @SuppressLint
    (
            "SetTextI18n"
    )
    override fun onCreateView
    (
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    )
        : View
    {

        val layout = inflater.inflate(R.layout.fragment_quicklogin_frame, container, false)

        schoolNameLabel = layout.findViewById<View>(R.id.quicklogin_frame_school_name) as? TextView

        wizardLayout = layout.findViewById<View>(R.id.quicklogin_frame_wizard_layout) as? QuickLoginWizardLayout

        labelsHost = layout.findViewById<View>(R.id.quicklogin_frame_labels_host)

        gradeLabel = layout.findViewById<View>(R.id.quicklogin_frame_grade_label) as? CheckedTextView
        classLabel = layout.findViewById<View>(R.id.quicklogin_frame_class_label) as? CheckedTextView
        userLabel = layout.findViewById<View>(R.id.quicklogin_frame_user_label) as? CheckedTextView

        beforeButton = layout.findViewById<View>(R.id.quicklogin_frame_before_button)
        nextButton = layout.findViewById<View>(R.id.quicklogin_frame_next_button)

        navigationBullets = ArrayList<CheckBox?>()

        navigationBullets?.add(layout.findViewById<View>(R.id.quicklogin_frame_navigation_bullet0) as? CheckBox)
        navigationBullets?.add(layout.findViewById<View>(R.id.quicklogin_frame_navigation_bullet1) as? CheckBox)
        navigationBullets?.add(layout.findViewById<View>(R.id.quicklogin_frame_navigation_bullet2) as? CheckBox)
        navigationBullets?.add(layout.findViewById<View>(R.id.quicklogin_frame_navigation_bullet3) as? CheckBox)

        viewPager = layout.findViewById<View>(R.id.quicklogin_frame_view_pager) as? ViewPager

        val versionLabel = layout.findViewById<View>(R.id.quicklogin_frame_version) as? TextView

        schoolNameLabel?.let()
        {

            schoolNameLabel ->

            schoolNameLabel.text = getDrateNixApp
            (
                    this
            )
            ?.userSessionCore
            ?.signedInUser
            ?.schoolName ?: ""
        }

        viewPager?.setAdapter(adapter)

        schoolNameLabel?.setOnLongClickListener
        (
                object : View.OnLongClickListener
                {

                    override fun onLongClick
                    (
                            v: View
                    )
                        : Boolean
                    {

                        // Ignored while the fragment is not resumed or when ClickBacklash turns
                        // down a repeated click. Returning false lets the long press go through
                        // unhandled.
                        if
                        (
                                !isResumed ||
                                !ClickBacklash.accept()
                        )
                        {

                            return false
                        }

                        showQuickLoginPopup()

                        return true
                    }

                }
        )

        gradeLabel?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        if(adapter == null) return

                        // The label only jumps to a page that exists. The same count check guards
                        // the class and user labels below.
                        if(adapter!!.getCount() < 1) return

                        if(viewPager == null) return

                        viewPager!!.setCurrentItem(0, true)
                    }

                }
        )

        classLabel?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        if(adapter == null) return

                        if(adapter!!.getCount() < 2) return

                        if(viewPager == null) return

                        viewPager!!.setCurrentItem(1, true)
                    }

                }
        )

        userLabel?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        if(adapter == null) return

                        if(adapter!!.getCount() < 3) return

                        if(viewPager == null) return

                        viewPager!!.setCurrentItem(2, true)
                    }

                }
        )

        beforeButton?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        navigateBefore()
                    }

                }
        )

        nextButton?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        navigateNext()
                    }

                }
        )

        viewPager?.addOnPageChangeListener
        (
                object : ViewPager.OnPageChangeListener
                {

                    override fun onPageScrolled
                    (
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    )
                    {

                        // Widths mean nothing before layout, and half would be computed from
                        // zeros.
                        if
                        (
                                labelsHost?.isLaidOut != true ||
                                viewPager?.isLaidOut != true
                        )
                        {

                            return
                        }

                        val hostWidth = labelsHost!!.width
                        val viewPagerWidth = viewPager!!.width

                        // While leaving the user page, slide the wizard in step with the part of the pager outside the labels host.
                        if(position == 2)
                        {

                            // Half of the strip of the pager that lies outside the labels host.
                            // For example, with a pager 1000 px wide and a host 800 px wide, half
                            // is 100 and threshold is 900. An offset of 950 px then gives a slide
                            // ratio of 0.5.
                            val half = (viewPagerWidth - hostWidth) / 2.0f

                            // If the pager is no wider than the host, there is no strip to slide
                            // through, and dividing by half is skipped.
                            if(half <= 1e-10f)
                            {

                                wizardLayout?.slideRatio = 0.0f
                            }
                            else
                            {

                                val threshold = viewPagerWidth - half

                                wizardLayout?.slideRatio = Math2D.clamp(
                                            (positionOffsetPixels - threshold) / half,
                                            0.0f,
                                            1.0f
                                    )
                            }

                        }
                        else if(position == 3)
                        {

                            // On the transparent last page the wizard stays fully slid out.
                            wizardLayout?.slideRatio = 1.0f
                        }
                        else
                        {

                            wizardLayout?.slideRatio = 0.0f
                        }
                    }

                    override fun onPageSelected
                    (
                            position: Int
                    )
                    {

                        updateUi(position)
                    }

                    override fun onPageScrollStateChanged
                    (
                            state: Int
                    )
                    {
                    }

                }
        )

        // The version text is a fixed string, not read from the package.
        versionLabel?.text = "2.6.1(60)"

        layout.findViewById<View>(R.id.quicklogin_frame_login_button)?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        if(!isResumed || !ClickBacklash.accept()) return

                        // The confirmation dialog opens only once a grade, a class and a user are
                        // all selected. Otherwise the click does nothing.
                        val grade = selectedGrade ?: return

                        val gradeLabel = getString(R.string.grade_format, grade)
                        val userGroup = selectedClass ?: return
                        val matchingUser = selectedUser ?: return
                        val confirmationMessage = gradeLabel + " " + userGroup.name + " " + matchingUser.name
                        QuickLoginConfirmDialogFragment.newInstance(
                                0,
                                confirmationMessage,
                                matchingUser
                        )
                        .show(childFragmentManager, null)
                    }

                }
        )

        layout.findViewById<View>(R.id.quicklogin_frame_preference_button)?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        if
                        (
                                !isResumed ||
                                !ClickBacklash.accept()
                        )
                        {

                            return
                        }

                        startSettingsActivity(this@QuickLoginFrameFragment)
                    }

                }
        )

        return layout
    }

    override fun onViewStateRestored
    (
            savedInstanceState: Bundle?
    )
    {

        super.onViewStateRestored(savedInstanceState)

        // The pager restores its current item along with the view state, so the labels and buttons
        // are refreshed from it here.
        updateUi()
    }

    override fun onStart
    (
    )
    {

        super.onStart()

        // Ownership of the back key is taken once per start and given back in onStop.
        if(backKeyOwnership == null)
        {

            backKeyOwnership = getDrateNixActivity
            (
                    this
            )
            ?.takeOwnershipForBackKey(this)
        }

        getDrateNixActivity(this)?.showSystemBars()

        val userSessionCore: UserSessionCore? = getDrateNixApp(this)?.userSessionCore

        if(userSessionCore?.isServerUrlChanged == true)
        {

            // Posted rather than shown at once, and shown only if the fragment is still resumed
            // when the post runs, so the dialog is not added during onStart.
            postOnUi {

                if(!isResumed) return@postOnUi

                FullySignOutDialogFragment().show(childFragmentManager, null)
            }
        }
    }

    override fun onStop
    (
    )
    {

        super.onStop()

        if(backKeyOwnership != null)
        {

            getDrateNixActivity
            (
                    this
            )
            ?.releaseOwnershipForBackKey(backKeyOwnership!!)

            backKeyOwnership = null
        }

        // The popup is dismissed without its listener, so dismissing does not clear the field
        // twice.
        dismissQuickLoginPopup()
    }

    override fun onBackPressed
    (
    )
        : Boolean
    {

        // Returns false on the first page, so the back key is passed on to the next handler.
        return navigateBefore()
    }

    private fun navigateBefore
    (
    )
        : Boolean
    {

        if(viewPager == null) return false

        val currentItem = viewPager!!.getCurrentItem()

        // Already on the first page, so there is nothing to go back to.
        if(currentItem <= 0) return false

        viewPager!!.setCurrentItem(currentItem - 1)

        return true
    }

    private fun navigateNext
    (
    )
        : Boolean
    {

        if(adapter == null) return false

        val pageIndexLast = adapter!!.getCount() - 1

        if(viewPager == null) return false

        val currentItem = viewPager!!.getCurrentItem()

        // Next stops at the last page that exists, so it cannot move past the current selection.
        if(currentItem >= pageIndexLast) return false

        viewPager!!.setCurrentItem(currentItem + 1)

        return true
    }

    override fun onQuickLoginSettingsDialogLogOut
    (
    )
    {

        QuickLoginConfirmLogOutDialogFragment().show(childFragmentManager, null)
    }

    override fun onQuickLoginConfirmLogOutDialogConfirmed
    (
    )
    {

        FullySignOutDialogFragment().show(childFragmentManager, null)
    }

    override fun onFullySignedOut
    (
    )
    {

        // The parent fragment is tried first, then the activity. If neither implements the
        // listener, the event is dropped.
        val interactionListener = parentFragment as? QuickLoginFrameFragment.InteractionListener
            ?: activity as? QuickLoginFrameFragment.InteractionListener

        interactionListener?.onQuickLoginFrameFullySignedOut()
    }

    override fun onQuickLoginConfirmDialogConfirmed
    (
            user: UserTag
    )
    {

        QuickLoginDialogFragment.newInstance(user.id).show(childFragmentManager, null)
    }

    override fun onQuickLoginDialogLoginCompleted
    (
    )
    {

        val interactionListener = parentFragment as? QuickLoginFrameFragment.InteractionListener
            ?: activity as? QuickLoginFrameFragment.InteractionListener

        interactionListener?.onQuickLoginFrameImpersonated()
    }

    fun loginAsTeacher
    (
    )
    {

        QuickLoginTeacherPasswordInputDialogFragment().show(childFragmentManager, null)
    }

    override fun onQuickLoginTeacherPasswordInputDialogSucceeded
    (
    )
    {

        QuickLoginSelectTeacherDialogFragment().show(childFragmentManager, null)
    }

    private fun updateUi
    (
    )
    {

        // Does nothing while there is no pager.
        updateUi(viewPager?.getCurrentItem() ?: return)
    }

    private fun updateUi
    (
            pageIndex: Int
    )
    {

        when(pageIndex)
        {

            0 ->
            {

                gradeLabel?.setChecked(true)
                classLabel?.setChecked(false)
                userLabel?.setChecked(false)
            }

            1 ->
            {

                gradeLabel?.setChecked(false)
                classLabel?.setChecked(true)
                userLabel?.setChecked(false)
            }

            2 ->
            {

                gradeLabel?.setChecked(false)
                classLabel?.setChecked(false)
                userLabel?.setChecked(true)
            }

            else ->
            {

                gradeLabel?.setChecked(false)
                classLabel?.setChecked(false)
                userLabel?.setChecked(false)
            }
        }

        // The label for the current page is disabled, since tapping it would go nowhere. The class
        // and user labels also need their page to exist.
        gradeLabel?.setEnabled(pageIndex != 0)

        val adapter = this.adapter

        if(adapter != null)
        {

            selectedGrade?.let()
            {

                gradeLabel?.text = getString(R.string.grade_format, it)
            }
            ?: run
            {

                gradeLabel?.text = ""
            }

            classLabel?.setEnabled
            (
                    adapter.getCount() > 1 &&
                    (pageIndex != 1)
            )

            selectedClass?.let()
            {

                classLabel?.text = it.name
            }
            ?: run
            {

                classLabel?.text = ""
            }

            userLabel?.setEnabled
            (
                    adapter.getCount() > 2 &&
                    (pageIndex != 2)
            )

            selectedUser?.let()
            {

                userLabel?.text = it.name
            }
            ?: run
            {

                userLabel?.text = ""
            }

            beforeButton?.setVisibility
            (
                    if(pageIndex > 0) View.VISIBLE
                    else View.GONE
            )

            nextButton?.setVisibility
            (
                    if(pageIndex < adapter.getCount() - 1) View.VISIBLE
                    else View.GONE
            )

            navigationBullets?.forEachIndexed
            {

                index, navigationBullet ->

                navigationBullet?.setChecked(index == pageIndex)
            }
        }

        // Matches the slide that onPageScrolled leaves once scrolling has settled.
        wizardLayout?.slideRatio = if(pageIndex >= 3) 1.0f
        else 0.0f
    }

    private fun showQuickLoginPopup
    (
    )
    {

        // A popup that is already showing is kept, so long presses do not stack popups.
        if(quickLoginPopup?.isShowing == true) return

        val popupLayout = View.inflate(getContext(), R.layout.layout_quicklogin_popup, null)

        // A focusable popup that also closes on outside touches.
        val thePopup = PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        getContext()?.let()
        {

            thePopup.setBackgroundDrawable
            (
                    ContextCompat.getDrawable
                    (
                            it,
                            R.drawable.popup_background_mtrl_mult
                    )
            )
        }

        thePopup.setOutsideTouchable(true)

        val popupContentView = thePopup.contentView

        val schoolIdLabel = popupContentView.findViewById<View>(R.id.quicklogin_popup_school_id) as? TextView

        getDrateNixApp
        (
                this
        )
        ?.userSessionCore
        ?.signedInUser
        ?.let
        {

            user ->

            schoolIdLabel?.text = user.credential.schoolId
        }

        val settingButton = thePopup.getContentView().findViewById<View>(R.id.quicklogin_popup_setting_button)

        settingButton?.setOnClickListener
        (
                object : View.OnClickListener
                {

                    override fun onClick
                    (
                            v: View
                    )
                    {

                        if
                        (
                                !isResumed ||
                                !ClickBacklash.accept()
                        )
                        {

                            return
                        }

                        thePopup.dismiss()

                        QuickLoginSettingsDialogFragment().show(childFragmentManager, null)
                    }

                }
        )

        thePopup.setOnDismissListener
        (
                object : PopupWindow.OnDismissListener
                {

                    override fun onDismiss
                    (
                    )
                    {

                        // Clears the field so the next long press builds a new popup.
                        quickLoginPopup?.setOnDismissListener(null)
                        quickLoginPopup = null
                    }

                }
        )

        quickLoginPopup = thePopup

        thePopup.showAsDropDown(schoolNameLabel)
    }

    private fun dismissQuickLoginPopup
    (
    )
    {

        quickLoginPopup?.setOnDismissListener(null)
        quickLoginPopup?.dismiss()
        quickLoginPopup = null
    }

    fun selectGrade
    (
            grade: Grade
    )
    {

        adapter?.selectedGrade = grade.grade
        // The setter changed pages, so the pager must be told before it moves to the new page.
        adapter?.notifyDataSetChanged()
        viewPager?.setCurrentItem(1, true)

        // Labels are refreshed here as well, because selecting the same grade leaves the pages
        // unchanged and may not select a new page.
        updateUi()
    }

    fun selectClass
    (
            userGroup: UserGroupTag
    )
    {

        adapter?.selectedClass = userGroup
        adapter?.notifyDataSetChanged()
        viewPager?.setCurrentItem(2, true)
    }

    fun selectUser
    (
            user: UserTag
    )
    {

        adapter?.selectedUser = user
        adapter?.notifyDataSetChanged()
        viewPager?.setCurrentItem(3, true)
    }

    fun selectTeacher
    (
            user: UserTag
    )
    {

        // A teacher is confirmed by name alone, with no grade or class.
        QuickLoginConfirmDialogFragment.newInstance(
                0,
                user.name,
                user
        )
        .show(childFragmentManager, null)
    }

    interface InteractionListener
    {

        fun onQuickLoginFrameImpersonated
        (
        )

        fun onQuickLoginFrameFullySignedOut
        (
        )

    }

}
