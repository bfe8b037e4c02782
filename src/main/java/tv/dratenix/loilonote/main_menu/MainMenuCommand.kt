/*
 * Records a fragment's class name, saved state and arguments so the fragment can be re-created,
 * and Set pairs a header record with a content record; both types are Parcelable. make is the
 * null-checked way to build one: it yields null when the name or the saved state is missing. Each
 * writeToParcel writes its fields in the order its CREATOR reads them back, so a change to one
 * side needs the same change to the other.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.Fragment

class MainMenuCommand(val fragmentName: String,
                      val savedState: Fragment.SavedState,
                      val args: Bundle?) : Parcelable {

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<MainMenuCommand> = object : Parcelable.Creator<MainMenuCommand> {
      // Reads the name, saved state and arguments in the order writeToParcel wrote them; a null
      // parcel gives an empty name.
      override fun createFromParcel(source: Parcel?): MainMenuCommand = MainMenuCommand(
          fragmentName = source?.readString() ?: "",
          savedState = source?.readParcelable(Fragment.SavedState::class.java.classLoader)
              ?: Fragment.SavedState.CREATOR.newArray(1)[0],
          args = source?.readBundle()
      )

      override fun newArray(size: Int): Array<MainMenuCommand?> = arrayOfNulls(size)
    }

    fun make(fragmentName: String?,
             savedState: Fragment.SavedState?,
             args: Bundle?): MainMenuCommand? =
        if (fragmentName != null && savedState != null) {
          MainMenuCommand(fragmentName, savedState, args)
        } else {
          // can not recover fragment from restored data
          null
        }
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest?.writeString(fragmentName)
    dest?.writeParcelable(savedState, flags)
    // args may be null: Parcel.writeBundle accepts null, and readBundle then returns null.
    dest?.writeBundle(args)
  }

  /**
   * Either command may be null; writeToParcel stores the header first and the content second,
   * matching createFromParcel.
   */
  class Set(val headerCommand: MainMenuCommand?,
            val contentCommand: MainMenuCommand?) : Parcelable {
    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Set> = object : Parcelable.Creator<Set> {
        override fun createFromParcel(source: Parcel?): Set = Set(
            headerCommand = source?.readParcelable(MainMenuCommand::class.java.classLoader)
                ?: MainMenuCommand.CREATOR.newArray(1)[0],
            contentCommand = source?.readParcelable(MainMenuCommand::class.java.classLoader)
                ?: MainMenuCommand.CREATOR.newArray(1)[0]
        )

        override fun newArray(size: Int): Array<Set?> = arrayOfNulls(size)
      }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
      dest?.writeParcelable(headerCommand, flags)
      dest?.writeParcelable(contentCommand, flags)
    }
  }

}
