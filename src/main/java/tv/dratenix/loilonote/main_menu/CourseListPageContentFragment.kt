/*
 * Shows the course list inside a page hosted by PageHostFragment and routes the user's course
 * actions to dialogs and to follow-up pages. Courses load through a progress promise loader with
 * id 0: each partial list replaces the contents of `source` and redraws the adapter, and the final
 * Unit result only reports success or failure. Adapter callbacks open dialogs in
 * childFragmentManager. Those dialogs answer through the listener interfaces, and confirm dialogs
 * carry a code plus a transit Bundle that decide the next dialog. `source` and `courseAdded`
 * survive recreation through saved state, while view references live from onCreateView to
 * onDestroyView. The progress callback and the event bus are attached only between onStart and
 * onStop.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.teacher.PopupClassCodeGuidanceEvent
import tv.dratenix.loilonote.teacher.ShowUserGroupCodeDialogFragment
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.promise.support.ProgressPromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.attachProgressCallback
import tv.dratenix.promise.support.kotlin.createProgressPromiseLoader
import tv.dratenix.promise.support.kotlin.detachProgressCallback
import tv.dratenix.support.LoiLog

/**
 * 「ノート一覧」ページ内の科目一覧を表示します。
 */
class CourseListPageContentFragment
    : Fragment(),
        ProgressPromiseLoaderCallbacks<Unit, List<Course>>,
        UserGroupCodeInputDialogFragment.OnSucceededListener,
        ConfirmDialogFragment.OnConfirmedListener,
        JoinToUserGroupDialogFragment.OnSucceededListener,
        AddCourseDialogFragment.OnCourseAddedListener,
        CourseListToDeleteHeaderFragment.OnInteractionListener,
        DeleteCourseDialogFragment.OnCompletedListener,
        LeaveSubjectDialogFragment.OnCompletedListener,
        ShowUserGroupCodeDialogFragment.OnDismissListener,
        ArchivedYearsLoadingDialogFragment.ResultListener {
    /**
     * ビューです。
     */
    private var slideUpTextBar: SlideUpTextBar? = null
    // Pull-to-refresh restarts the loader, and onLoadFinished stops its spinner on both success
    // and failure.
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    // Built in onCreateView over `source` and set to null in onDestroyView, so every `adapter?.`
    // call is a no-op while there is no view.
    private var adapter: CourseListItemAdapter? = null
    // Created once in onCreate, added in onCreateView and removed in onDestroyView, so one
    // instance is attached to each new RecyclerView only once.
    private var itemDecoration: CourseListItemDecoration? = null

    /**
     * このフラグメントがアクティブな間に保持されるコンテキストなどのデータ群です。
     */
    private var source: CourseListViewSource? = null

    /**
     * 科目を追加した際、追加した科目。ユーザーグループコードのポップアップで使用されます。
     */
    private var courseAdded: Course? = null

    /**
     * アクティビティが開始されているかどうかを示します。
     */
    private var isStarted : Boolean = false

    // Each progress report replaces the whole content of `source` with the latest partial course
    // list and redraws every row. Reports arrive only while the callback is attached between
    // onStart and onStop.
    override fun onLoaderProgress(id: Int, progress: List<Course>) {
        source?.reset(progress)
        adapter?.notifyDataSetChanged()
    }

    // The loader's value is Unit because the courses already arrived through onLoaderProgress, so
    // only the success or failure of the final result is handled here.
    override fun onLoadFinished(loader: Loader<Result<Unit>>, data: Result<Unit>?) {
        postOnUi {
            // The result is handled on a later UI pass and dropped if the fragment is no longer
            // added, the loader returned nothing, or the load was canceled, so stale results
            // never touch the views.
            if (isAdded && data != null && !data.cancelToken.isCanceled) {
                // On failure the courses already reported stay in `source`. Only the loading state
                // ends, the spinner stops and the error text appears in the slide-up bar.
                val exception = data.exception
                if (exception != null) {
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false
                    LoiLog.e("Failed to list courses.", exception)

                    slideUpTextBar?.show(errorToMessage(context, exception))
                } else {
                    data.value

                    // On success the loading state ends, the spinner stops and any earlier error
                    // bar is hidden.
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false
                    slideUpTextBar?.dismiss()
                }
            }
        }
    }

    // The final result keeps no state, so there is nothing to release.
    override fun onLoaderReset(loader: Loader<Result<Unit>>) {
        /* No-op. */
    }

    /**
     * 現在サインイン中のユーザーが先生であるかどうかを返します。
     */
    private val isTeacher: Boolean
        get() {
            // Yields false when the app, session, signed-in user or user is missing, so a
            // signed-out state counts as non-teacher. The value is read once when the adapter is
            // built.
            return drateNixApp
                    ?.userSession
                    ?.signedInUser
                    ?.user
                    ?.isTeacher
                    ?: false
        }

    /**
     * 親の [PageHostFragment] を取得します。
     */
    private val pageHostFragment: PageHostFragment?
        get() {
            // Null when the parent is not a PageHostFragment, and then every page navigation below
            // does nothing.
            return parentFragment as? PageHostFragment
        }

    /**
     * このフラグメントの表す画面が編集モードであるかどうかを返します。
     */
    val isEditing: Boolean
        get() {
            // Mirrors the adapter's deleting mode, which the delete header turns on and off. It is
            // false while no view exists.
            return adapter?.isDeleting ?: false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 本画面が表しているソース。
        source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: CourseListViewSource()

        // `source` is restored from saved state or created fresh before this point. If there is no
        // context, the course menu and the item decoration are both skipped.
        context?.let { ctx ->
            source?.initCourseMenu(ctx)

            itemDecoration = CourseListItemDecoration(ctx)
        }

        // Restoring the added course lets a guidance tap after recreation still open that course's
        // note list.
        courseAdded = savedInstanceState?.getParcelable(COURSE_ADDED_TAG)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The saved source includes the loaded courses, so onActivityCreated can show them again
        // without reloading.
        outState.putParcelable(SOURCE_TAG, source)
        outState.putParcelable(COURSE_ADDED_TAG, courseAdded)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)

        slideUpTextBar = view.findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        swipeRefreshLayout = view.findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
        recyclerView = view.findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView

        // A new layout manager is set for each view, because onDestroyView clears it.
        recyclerView?.layoutManager = LinearLayoutManager(context)
        itemDecoration?.let { recyclerView?.addItemDecoration(it) }

        // ジェネリックモーションイベントをビュー自身で処理し、常に消費済みとする。
        recyclerView?.setOnGenericMotionListener { v: View, event: MotionEvent ->
            v.onGenericMotionEvent(event)
            true
        }

        // The adapter needs both context and source. Without either, only a log line is written,
        // the adapter stays null and none of the callbacks below are attached.
        context?.let { ctx ->
            source?.let { src ->
                adapter = CourseListItemAdapter(ctx, src, isTeacher)
            }
        } ?: LoiLog.d("context or source is null")

        // Every adapter callback returns early unless the fragment is resumed, so taps during
        // transitions or while paused push no page and open no dialog.
        adapter?.onOpenCourseSelected = setOnOpenCourseSelected@{ item ->
            if (!isResumed) {
                return@setOnOpenCourseSelected
            }

            item.course?.let { course ->
                val nextPageHeader = NoteListPageHeaderFragment.newInstance(course)
                val nextPageContent = NoteListPageContentFragment.newInstance(course)

                pageHostFragment?.goToNextPage(nextPageHeader, nextPageContent)
            }
        }

        adapter?.onDeletingCourseSelected = setOnDeletingCourseSelected@{ item ->
            if (!isResumed) {
                return@setOnDeletingCourseSelected
            }

            item.course?.let { course ->
                val transit = Bundle(Course::class.java.classLoader)
                transit.putParcelable(COURSE_TAG, course)
                // For example, group "1-A" and subject "Math" give the title "1-A Math".
                val title = course.userGroupName + " " + course.subjectName
                val message = getString(R.string.confirm_delete_course)
                ConfirmDialogFragment
                        .newInstance(CONFIRM_CODE_DELETE_COURSE, message, title, transit)
                        .show(childFragmentManager, null)
            }
        }

        adapter?.onEnterGroupCodeClicked = setOnEnterGroupCodeClicked@{
            if (!isResumed) {
                return@setOnEnterGroupCodeClicked
            }

            UserGroupCodeInputDialogFragment()
                    .show(childFragmentManager, null)
        }

        adapter?.onAddCourseClicked = setOnAddCourseClicked@{
            if (!isResumed) {
                return@setOnAddCourseClicked
            }

            AddCourseDialogFragment()
                    .show(childFragmentManager, null)
        }

        adapter?.onOtherTeacherSubjectsClicked = setOnOtherTeacherSubjectsClicked@{ courses ->
            if (!isResumed) {
                return@setOnOtherTeacherSubjectsClicked
            }

            pageHostFragment?.goToNextPage(
                    NotOwnCourseListPageHeaderFragment(),
                    NotOwnCourseListPageContentFragment.newInstance(courses as ArrayList<Course>))
        }

        adapter?.onArchivedCoursesClicked = setOnArchivedCoursesClicked@{
            if (!isResumed) {
                return@setOnArchivedCoursesClicked
            }

            ArchivedYearsLoadingDialogFragment()
                    .show(childFragmentManager, null)
        }

        adapter?.onMyNoteClicked = setOnMyNoteClicked@{ item ->
            if (!isResumed) {
                return@setOnMyNoteClicked
            }

            // The item's display text becomes the header title of the my-notes page.
            val nextPageHeader = MyNotesListPageHeaderFragment.newInstance(item.displayText)
            val nextPageContent = MyNotesListContentFragment()

            pageHostFragment?.goToNextPage(nextPageHeader, nextPageContent)
        }

        // The adapter is attached only after every callback is set.
        recyclerView?.adapter = adapter

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A manual refresh passes Bundle.EMPTY and restarts the loader, discarding any running
        // load.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()

            source?.notifyStartLoading()
            loaderManager.restartLoader(0, Bundle.EMPTY, this)
        }

        // Three cases apply. An invalidated source forces a fresh load with restartLoader. An
        // empty source, or one restored mid-load, uses initLoader to reattach to the existing
        // loader or create one. Otherwise, for example a restored source with 5 courses that is
        // not loading, the saved list is shown with no loader call.
        if (source?.isInvalidated == true) {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()

            loaderManager.restartLoader(0, arguments, this)
        } else if ((source?.size ?: 0) <= 0 || source?.isLoading == true) {
            source?.notifyStartLoading()

            loaderManager.initLoader(0, arguments, this)
        }
    }

    override fun onStart() {
        super.onStart()

        // onCreateLoader reads this flag.
        isStarted = true
        // Progress for loader 0 reaches onLoaderProgress only while this callback is attached, and
        // onStop detaches it.
        attachProgressCallback(loaderManager, 0, this)
        // The bus delivers PopupClassCodeGuidanceEvent to onPopupClassCodeGuidanceTouched only
        // while the fragment is registered, between onStart and onStop.
        drateNixApp?.busRegister(this)
    }

    override fun onStop() {
        super.onStop()

        isStarted = false
        detachProgressCallback(loaderManager, 0, this)
        drateNixApp?.busUnregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only view-bound references are dropped. `source` and `itemDecoration` are kept for the
        // next onCreateView.
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        adapter = null
        swipeRefreshLayout = null
        slideUpTextBar = null
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Unit>> {
        // Passes whether the fragment is currently started. The promise forwards each partial
        // course list through reportProgress to onLoaderProgress.
        return createProgressPromiseLoader(context, this, isStarted) { loader ->
            val context = loader.context
            val userSession = context.drateNixApp.userSession

            // With no user session the load fails with SignedOutException, which onLoadFinished
            // turns into the error message.
            userSession?.promiseListCourses { loader.reportProgress(it) }
                    ?: promiseFail(SignedOutException())
        }
    }

    // A successful code entry leads to a join confirmation with code
    // CONFIRM_CODE_JOIN_TO_USER_GROUP. Confirming opens JoinToUserGroupDialogFragment, whose
    // success reloads the list.
    override fun onUserGroupCodeInputSucceeded(tag: UserGroupTag) {
        handleException(this) {
            val transit = Bundle(UserGroupTag::class.java.classLoader)
            transit.putParcelable(USER_GROUP_TAG, tag)

            // The formatted group name becomes the confirm dialog's title.
            val name = getString(R.string.user_group_name_with_label_format, tag.name)
            val message = getString(R.string.confirm_join_to_this_user_group)
            ConfirmDialogFragment
                    .newInstance(CONFIRM_CODE_JOIN_TO_USER_GROUP, message, name, transit)
                    .show(childFragmentManager, null)
        }
    }

    // The code chooses the next dialog. A null or unknown code, a missing transit or a missing
    // parcelable leaves nothing to do. Leaving a subject needs both the course and the list of
    // other courses.
    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        if (code == CONFIRM_CODE_JOIN_TO_USER_GROUP) {
            transit?.getParcelable<UserGroupTag>(USER_GROUP_TAG)?.let { user ->
                handleException(this) {
                    JoinToUserGroupDialogFragment.newInstance(user)
                            .show(childFragmentManager, null)
                }
            }
        } else if (code == CONFIRM_CODE_DELETE_COURSE) {
            transit?.getParcelable<Course>(COURSE_TAG)?.let { course ->
                handleException(this) {
                    DeleteCourseDialogFragment
                            .newInstance(course)
                            .show(childFragmentManager, null)
                }
            }
        } else if (code == CONFIRM_CODE_EXIT_SUBJECT) {
            transit?.getParcelable<Course>(COURSE_TAG)?.let { course ->
                transit?.getParcelableArrayList<Course>(OTHER_COURSES_IN_SUBJECT_TAG)?.let { otherCoursesInSubject ->
                    handleException(this) {
                        LeaveSubjectDialogFragment
                                .newInstance(course, otherCoursesInSubject)
                                .show(childFragmentManager, null)
                    }
                }
            }
        }
    }

    // Reloads so the joined group's courses appear, then confirms the join with a message.
    override fun onJoinToUserGroupSucceeded(tag: UserGroupTag) {
        handleException(this) {
            source?.notifyStartLoading()

            loaderManager.restartLoader(0, Bundle.EMPTY, this)

            // メッセージボックスを表示。
            val message = getString(R.string.joined_to_user_group_format, tag.name)
            MessageDialogFragment.newInstance(message)
                    .show(childFragmentManager, null)
        }
    }

    // The list is always reloaded. A class code decides between opening the course directly and
    // first showing the code.
    override fun onCourseAdded(course: Course, userGroup: UserGroupTag?) {
        handleException(this) {
            source?.notifyStartLoading()

            loaderManager.restartLoader(0, Bundle.EMPTY, this)

            val code = userGroup?.code
            if (code == null) {
                // クラスコードがない場合は科目のノート一覧へ移動。

                pageHostFragment?.goToNextPage(
                        NoteListPageHeaderFragment.newInstance(course),
                        NoteListPageContentFragment.newInstance(course))
            } else {
                // クラスコードのポップアップを表示。
                this.courseAdded = course

                // `courseAdded` stays set until the guidance popup is touched, and that touch
                // opens the course's note list.
                val dialog = ShowUserGroupCodeDialogFragment.newInstance(course, code)
                dialog.show(childFragmentManager, null)
            }
        }
    }

    // After the class-code dialog closes, the activity shows the guidance popup, and touching it
    // posts PopupClassCodeGuidanceEvent.
    override fun onShowUserGroupCodeDialogDismissed(course: Course) {
        drateNixActivity?.showClassCodeGuidance()
    }

    @Subscribe
    fun onPopupClassCodeGuidanceTouched(e: PopupClassCodeGuidanceEvent) {
        // Runs the handler on the UI thread. `courseAdded` is cleared before navigating, so a
        // repeated event pushes the note list only once.
        runOnUi {
            if (!isResumed) {
                return@runOnUi
            }

            courseAdded?.let { course ->
                courseAdded = null

                pageHostFragment?.goToNextPage(
                        NoteListPageHeaderFragment.newInstance(course),
                        NoteListPageContentFragment.newInstance(course))
            }
        }
    }

    // Turning on the adapter's deleting mode is what isEditing reports.
    override fun onCourseListToDeleteHeaderStarted() {
        adapter?.isDeleting = true
    }

    override fun onCourseListToDeleteHeaderStopped() {
        adapter?.isDeleting = false
    }

    // Removes the deleted course locally instead of reloading from the server.
    override fun onDeleteCourseSucceeded(course: Course) {
        handleException(this) {
            source?.removeByCourseId(course.id)
            adapter?.notifyDataSetChanged()
        }
    }

    // The course could not simply be deleted because other teachers use it, so the user is asked
    // to leave the subject. Code CONFIRM_CODE_EXIT_SUBJECT with course and other courses leads to
    // LeaveSubjectDialogFragment.
    override fun onDeleteCourseUsedByOtherTeachers(course: Course, otherCoursesInSubject: ArrayList<Course>) {
        handleException(this) {
            val transit = Bundle(Course::class.java.classLoader)
            transit.putParcelable(COURSE_TAG, course)
            transit.putParcelableArrayList(OTHER_COURSES_IN_SUBJECT_TAG, otherCoursesInSubject)

            var message: String
            val title = course.userGroupName + " " + course.subjectName

            // With two other courses the message is the confirm text, a blank line, the comment
            // text, then one indented "· group subject" line per course. With none it is the
            // confirm text alone.
            if (otherCoursesInSubject.size > 0) {
                val first = getString(R.string.confirm_exit_subject)
                val second = getString(R.string.comment_exit_subject)
                val courses = otherCoursesInSubject.joinToString("\n") {
                    "    · ${it.userGroupName} ${it.subjectName}"
                }
                message = "${first}\n\n${second}\n${courses}"

                ConfirmDialogFragment
                        .newInstance(CONFIRM_CODE_EXIT_SUBJECT, message, title, transit)
                        .show(childFragmentManager, null)
            } else {
                message = getString(R.string.confirm_exit_subject)

                ConfirmDialogFragment
                        .newInstance(CONFIRM_CODE_EXIT_SUBJECT, message, title, transit)
                        .show(childFragmentManager, null)
            }
        }
    }

    override fun onLeaveSubjectSucceeded(course: Course, otherCoursesInSubject: ArrayList<Course>) {
        handleException(this) {
            // Removes the left course and every other course of the subject locally, then redraws
            // once.
            source?.removeByCourseId(course.id)

            for (c in otherCoursesInSubject) {
                source?.removeByCourseId(c.id)
            }

            adapter?.notifyDataSetChanged()
        }
    }


    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")

        // On an open transition this page slides in from the right when entering and fades out
        // leftward when leaving. On a close transition the directions are reversed.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            // 子の画面が表れる/消える際のアニメーション。
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            } else {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            // 子の画面が表れる/消える際のアニメーション。
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
            } else {
                // Before this page slides out on close, the host is asked to adjust the order of
                // its page contents.
                pageHostFragment?.adjustPageContentOrder()
                AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
            }
        }

        // An exit with no transit and no animation gets the stable_short animation instead of the
        // default.
        if (transit == 0 && !enter && nextAnim == 0) {
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }

        // Every other case falls back to the default animation.
        return super.onCreateAnimation(transit, enter, nextAnim)
    }


    // Opens the archived-years pages with the loaded archived courses.
    override fun onArchivedYearsLoadSucceeded(archivedCourses: ArrayList<ArchivedCourses>) {
        val nextPageHeader = ArchivedYearsListPageHeaderFragment()
        val nextPageContent = ArchivedYearsListPageContentFragment.newInstance(archivedCourses)

        pageHostFragment?.goToNextPage(nextPageHeader, nextPageContent)
    }

    companion object {
        /* 確認ダイアログのコード。 */
        private const val CONFIRM_CODE_JOIN_TO_USER_GROUP = 1
        /**
         * These codes tell onConfirmDialogConfirmed which confirmation came back, so they must
         * stay distinct.
         */
        private const val CONFIRM_CODE_DELETE_COURSE = 2
        private const val CONFIRM_CODE_EXIT_SUBJECT = 3

        /**
         * Keys for saving `source` and `courseAdded` and for carrying the group tag, course and
         * other courses inside transit bundles.
         */
        private val SOURCE_TAG = createTag("source")
        private val USER_GROUP_TAG = createTag("user_group")
        private val COURSE_TAG = createTag("course")
        private val OTHER_COURSES_IN_SUBJECT_TAG = createTag("other_courses_in_subject")
        private val COURSE_ADDED_TAG = createTag("course_added")
    }
}
