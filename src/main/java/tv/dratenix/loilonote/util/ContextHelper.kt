/*
 * Reads screen sizes from the default display and single columns from a content URI. getViewSize
 * uses getSize, which can leave out system bars, while getDisplaySize uses getRealSize;
 * getDisplaySizeF is the latter as floats. queryDisplayName and queryByteLength pass through
 * private helpers that project one OpenableColumns column and read it from the first row.
 */
package tv.dratenix.loilonote.util

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.provider.OpenableColumns
import android.view.WindowManager

fun Context.getViewSize(): Point {
  val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
  val display = windowManager.defaultDisplay
  val displaySize = Point(0,0)
  display.getSize(displaySize)
  return displaySize
}

fun Context.getDisplaySize(forceLandscape: Boolean): Point {
  val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
  val display = windowManager.defaultDisplay
  var displaySize = Point(0,0)
  display.getRealSize(displaySize)
  // With forceLandscape, a portrait or square size is swapped so x is the longer side, e.g.
  // 1080x1920 becomes 1920x1080.
  if (forceLandscape && displaySize.x <= displaySize.y)
    displaySize = Point(displaySize.y, displaySize.x)

  return displaySize
}

fun Context.getDisplaySizeF(forceLandscape: Boolean): PointF {
  val displaySize = getDisplaySize(forceLandscape)
  return PointF(displaySize.x.toFloat(), displaySize.y.toFloat())
}

private fun Context.queryString(uri: Uri, columnName: String): String? {
  val cursor = contentResolver.query(
      uri,
      arrayOf(columnName),
      null,
      null,
      null
  )
  // use closes the cursor even on the early return inside it; a null cursor from the resolver
  // falls through to null.
  cursor?.use {
    it.moveToFirst()
    return it.getString(it.getColumnIndex(columnName))
  }
  return null
}

private fun Context.queryLong(uri: Uri, columnName: String): Long? {
  val cursor = contentResolver.query(
      uri,
      arrayOf(columnName),
      null,
      null,
      null
  )
  cursor?.use {
    it.moveToFirst()
    return it.getLong(it.getColumnIndex(columnName))
  }
  return null
}

fun Context.queryDisplayName(uri: Uri): String? {
  return queryString(uri, OpenableColumns.DISPLAY_NAME)
}

fun Context.queryByteLength(uri: Uri): Long? {
  return queryLong(uri, OpenableColumns.SIZE)
}
