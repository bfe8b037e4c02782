/*
 * Holds the rows of a course list: course rows grouped by user group, followed by a block of menu
 * rows whose contents depend on whether the signed-in user is a teacher. Callers pass flat row
 * positions; positions below the course count pick a course, and higher ones are shifted into the
 * inner CourseMenu. reset fills the course rows and removeByCourseId drops one. initCourseMenu and
 * removeByCourseId set isInvalidated, notifyStartLoading clears it and sets isLoading until
 * notifyLoadFinished. Only the two flags go into a Parcel.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class CourseListViewSource (

    isInvalidated: Boolean = false,
    isLoading: Boolean = false

) : Parcelable {

    /** 自分が作成した科目と、自分がメンバー登録された科目の一覧 */
    private val courseItems: MutableList<CourseListItem> = arrayListOf()

    /** データの更新状態の印 */
    var isInvalidated: Boolean = isInvalidated
        private set

    /** データのロード中状態の印 */
    var isLoading: Boolean = isLoading
        private set

    /**コースメニュー*/
    var menu: CourseMenu? = null

    /**
     * Reads the user who is signed in at this moment and marks the source invalidated, so call it
     * again whenever the signed-in user changes.
     */
    fun initCourseMenu(context: Context) {
        menu = CourseMenu(context)
        invalidate()
    }

    /** ユーザーの属性によって変わる。
     * 表示するメニュー項目を管理する。
     */
    inner class CourseMenu(val context: Context) {

        private val menu = arrayListOf<CourseListItem>()

        // ユーザーの属性で以下のどれか。
        var listItemAddCourse: CourseListItem? = null
        var listItemOtherTeacherSubjects: CourseListItem? = null
        var listItemJoinToClass: CourseListItem? = null
        var listItemArchivedCourses: CourseListItem? = null
        var listItemMyNotes: CourseListItem? = null

        /**
         * When no user is signed in, user is null and the student menu is built.
         */
        init {
            menu.clear()
            context.getDrateNixApp().userSession?.signedInUser?.user.also { user ->
                if (user != null && user.isTeacher) {
                    // 講師ユーザーのメニュー生成
                    initializeTeacherMenu()
                } else {
                    // 生徒ユーザーのメニュー生成
                    initializeStudentMenu()
                }
            }
        }

        /**
         * Teacher rows land at menu indices 0 to 3 in this order, and listItemJoinToClass stays
         * null, so getJoinToClassIndex returns -1. Only the past subjects row passes false as its
         * second argument.
         */
        private fun initializeTeacherMenu() {
            listItemAddCourse =
                CourseListItem(null, true, context.getString(R.string.add_course_title))
            listItemOtherTeacherSubjects = CourseListItem(
                null,
                true,
                context.getString(R.string.other_teacher_subjects)
            )
            listItemArchivedCourses =
                CourseListItem(
                    null,
                    false,
                    context.getString(R.string.past_subjects)
                )
            listItemMyNotes = CourseListItem(null, true, context.getString(R.string.my_notes))
            menu.add(listItemAddCourse!!)
            menu.add(listItemOtherTeacherSubjects!!)
            menu.add(listItemArchivedCourses!!)
            menu.add(listItemMyNotes!!)
        }

        /**
         * Student rows are join, past subjects and my notes at indices 0, 1 and 2; add course and
         * other teachers' subjects stay null, so their index getters return -1.
         */
        private fun initializeStudentMenu() {
            listItemJoinToClass =
                CourseListItem(
                    null,
                    true,
                    context.getString(R.string.enter_group_code)
                )
            listItemArchivedCourses =
                CourseListItem(
                    null,
                    true,
                    context.getString(R.string.past_subjects)
                )
            listItemMyNotes = CourseListItem(null, true, context.getString(R.string.my_notes))
            menu.add(listItemJoinToClass!!)
            menu.add(listItemArchivedCourses!!)
            menu.add(listItemMyNotes!!)
        }

        fun getCount(): Int {
            return menu.size
        }

        fun getMenuItem(index: Int) = menu[index]

        /**
         * Checks the current session rather than the rows built in init, so the answer follows the
         * current user even if the menu was built for an earlier one.
         */
        fun isAddCourseEnable(): Boolean {
            val user = context.getDrateNixApp().userSession?.signedInUser?.user
            return user?.isTeacher ?: false
        }

        /**
         * Returns -1 when this row was never built for the current menu.
         */
        fun getAddCourseIndex(): Int {
            return if(listItemAddCourse != null) {
                menu.indexOf(listItemAddCourse!!)
            } else {
                -1
            }
        }

        fun isJoinToClassEnable(): Boolean {
            val user = context.getDrateNixApp().userSession?.signedInUser?.user
            return user != null && !user.isTeacher
        }

        fun getJoinToClassIndex(): Int {
            return if(listItemJoinToClass != null) {
                menu.indexOf(listItemJoinToClass!!)
            } else {
                -1
            }
        }
        fun isOtherTeacherSubjectsEnable(): Boolean {
            val user = context.getDrateNixApp().userSession?.signedInUser?.user
            return user?.isTeacher ?: false
        }

        fun getOtherTeacherSubjectsIndex(): Int {
            return if(listItemOtherTeacherSubjects != null) {
                menu.indexOf(listItemOtherTeacherSubjects!!)
            } else {
                -1
            }
        }

        fun getArchivedCoursesIndex(): Int {
            return if(listItemArchivedCourses != null) {
                menu.indexOf(listItemArchivedCourses!!)
            } else {
                -1
            }
        }

        fun getMyNotesIndex(): Int {
            return if(listItemMyNotes != null) {
                menu.indexOf(listItemMyNotes!!)
            } else {
                -1
            }
        }
    }


    fun invalidate() {
        isInvalidated = true
    }

    /**
     * Example: 5 course rows plus the 4 teacher menu rows gives 9.
     */
    val size: Int
        get() = courseItems.size + (menu?.getCount() ?: 0)



    /**
     * Example: with 5 course rows, index 6 becomes menu index 1, which for a teacher is the other
     * teachers' subjects row. When menu is null, indices past the course rows return null.
     */
    fun getItemAt(itemIndex: Int): CourseListItem? =

        if (itemIndex < courseItems.size) {
            courseItems[itemIndex]
        }
        else {
            menu?.getMenuItem(itemIndex - courseItems.size)
        }

    /**
     * The enable check keeps a -1 from getAddCourseIndex out of the sum. Example: a teacher with 5
     * courses has add course at menu index 0, so only itemIndex 5 returns true.
     */
    fun isAddCourseIndex(itemIndex: Int): Boolean {
        return if (menu != null && menu!!.isAddCourseEnable()) {
            itemIndex == courseItems.size + menu!!.getAddCourseIndex()
        } else {
            false
        }
    }

    fun isJoinToClassIndex(itemIndex: Int): Boolean {
        return if (menu != null && menu!!.isJoinToClassEnable()) {
            itemIndex == courseItems.size + menu!!.getJoinToClassIndex()
        } else {
            false
        }
    }

    /**
     * This check runs without an enable test. Example: a student with 5 courses has past subjects
     * at menu index 1, so itemIndex 6 matches.
     */
    fun isArchivedCoursesIndex(itemIndex: Int): Boolean {
        return itemIndex == courseItems.size + (menu?.getArchivedCoursesIndex() ?: 0)
    }

    fun isOtherTeacherSubjectsIndex(itemIndex: Int): Boolean {
        return if (menu != null && menu!!.isOtherTeacherSubjectsEnable()) {
            itemIndex == courseItems.size + menu!!.getOtherTeacherSubjectsIndex()
        } else {
            false
        }
    }

    /**
     * Example: a teacher with 5 courses has my notes at menu index 3, so itemIndex 8 matches.
     */
    fun isMyNotesIndex(itemIndex: Int): Boolean {

        return itemIndex == courseItems.size + (menu?.getMyNotesIndex() ?: 0)
    }


    fun removeByCourseId(courseId: Long) {
        // A row without a course is compared as id 0.
        val indexToRemove = courseItems.indexOfFirst {
            (it.course?.id ?: 0L) == courseId
        }

        // 見つからない場合は無視
        if (indexToRemove < 0) {
            return
        }

        // 対象が先頭であるとき、
        // 後ろにセクションタイトルが表示されないセクションが存在する場合はフラグを立てる。
        if (indexToRemove < courseItems.size - 1) {
            if (courseItems[indexToRemove].isSectionFirst) {
                // Example: rows A1 (first), A2, B1 (first); removing A1 marks A2 as first, so
                // group A keeps its section title.
                val postCourseItem = courseItems[indexToRemove + 1]
                if (!postCourseItem.isSectionFirst) {
                    postCourseItem.isSectionFirst = true
                }
            }
        }

        // 対象を消す
        courseItems.removeAt(indexToRemove)

        // 表示の更新を印する
        invalidate()
    }

    /**
     * Groups courses by userGroupId, takes each group's name from its first course, sorts courses
     * within a group by subjectName and groups by name, and flags each group's first row as
     * section first. Example: (group 2 "B", Math), (group 1 "A", Science), (group 1 "A", Art)
     * becomes Art (first), Science, Math (first). Unlike removal, it does not call invalidate.
     */
    fun reset(list: List<Course>) {
        courseItems.clear()
        val grouped = list
            .groupBy { it.userGroupId }
            .entries.map {
                val groupName = it.value.first().userGroupName
                val childList = it.value.sortedBy { course ->
                    course.subjectName
                }
                Pair(groupName, childList)
            }
            .sortedBy { it.first }
        grouped.forEach {
            val childList = it.second.mapIndexed { index, course ->
                CourseListItem(course, index == 0, course.subjectName)
            }
            courseItems.addAll(childList)
        }
    }

    /**
     * Starting a load clears the invalidated mark, so a later invalidate shows that data changed
     * after this load began.
     */
    fun notifyStartLoading() {
        this.isInvalidated = false
        this.isLoading = true
    }

    fun notifyLoadFinished() {
        isLoading = false
    }

    /**
     * Maps only the course rows; menu rows are not included.
     */
    fun getCourses() = courseItems.map { it.course!! }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable
    /////////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CourseListViewSource> =
            object : Parcelable.Creator<CourseListViewSource> {
                // Reads the flags in the order writeToParcel writes them. A restored instance has
                // an empty course list and a null menu until reset and initCourseMenu are called.
                override fun createFromParcel(source: Parcel?): CourseListViewSource? {
                    source ?: return null

                    // Parcelからインスタンスを復元

                    val isInvalidated = source.readBoolean()
                    val isLoading = source.readBoolean()

                    return CourseListViewSource(isInvalidated, isLoading)
                }

                override fun newArray(size: Int): Array<CourseListViewSource?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel. Nothing is written when dest
     * is null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {

        // Parcelに書き出し

        dest?.writeBoolean(isInvalidated)
        dest?.writeBoolean(isLoading)
    }

}
