/*
 * Holds an optional Course, a section-first flag and a display text, and can be passed between
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel handle the three fields
 * in the same order, so any change to one of them must be made in the other.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class CourseListItem(val course: Course?, var isSectionFirst: Boolean,
                     var displayText: String
): Parcelable {

  companion object {

    @JvmField
    val CREATOR = object : Parcelable.Creator<CourseListItem> {
      override fun createFromParcel(source: Parcel?): CourseListItem? {
        // A null source gives a null item instead of an exception.
        if (source == null) { return null }
        return CourseListItem(
            course = source.readParcelable(Course::class.java.classLoader),
            isSectionFirst = source.readBoolean(),
            displayText = source.readString()
        )
      }

      override fun newArray(size: Int): Array<CourseListItem?> {
        return arrayOfNulls(size)
      }
    }

  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    // A null course is written as well, and readParcelable then gives null, which suits the
    // nullable field.
    dest?.writeParcelable(course, 0)
    dest?.writeBoolean(isSectionFirst)
    dest?.writeString(displayText)
  }

}
