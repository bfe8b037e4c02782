/*
 * Null-safe emptiness check for strings: true for null or zero length.
 */
package tv.dratenix.loilonote.util;

import android.support.annotation.Nullable;

public final class StringUtil {
  //
  // String Util Methods
  //

  public static boolean isNullOrEmpty(@Nullable final String s) {
    return s == null || s.length() <= 0;
  }
}
