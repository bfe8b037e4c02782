/*
 * Supplies desktop layout sizes in device pixels by reading dimension resources through the given
 * Context, and converts between those pixels and note points. Each getter is a separate resource
 * lookup with no shared state. Only the two conversion methods combine a resource, the default
 * clip width, with the fixed note-point clip width held in the private field. Their two factors
 * are reciprocals, so multiplying one by the other gives 1.
 */
package tv.dratenix.loilonote.desktop

import android.content.Context
import tv.dratenix.loilonote.R

object DesktopDimens {

  @JvmStatic
  fun notePointsPerPixel(context: Context): Float {
    val defaultClipWidth = getDefaultClipWidth(context)
    // Divides the note-point clip width by the clip width in pixels, so a 320 px clip gives 160 /
    // 320 = 0.5 note points per pixel. A zero-valued resource would make this Float division yield
    // Infinity.
    return DesktopDimens.IPAD_CLIP_WIDTH.toFloat() / defaultClipWidth
  }

  @JvmStatic
  fun pixelsPerNotePoint(context: Context): Float {
    val defaultClipWidth = getDefaultClipWidth(context).toFloat()
    // Inverse of notePointsPerPixel: with a 320 px clip this gives 320 / 160 = 2 pixels per note
    // point. Note-point coordinates times this factor give pixels.
    return defaultClipWidth / DesktopDimens.IPAD_CLIP_WIDTH
  }

  /**
   * Resources.getDimension returns the value already scaled to the device's density as an
   * unrounded Float, so callers must round it themselves if they need whole pixels.
   */
  @JvmStatic
  fun getClipMargin(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_margin)

  @JvmStatic
  fun getAvoidToolBarWidth(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_avoid_tool_bar_width)

  @JvmStatic
  fun getAvoidStatusBarHeight(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_avoid_status_bar_height)

  /**
   * This resource is also the base of both conversion factors above, so changing it rescales every
   * note-point to pixel mapping.
   */
  @JvmStatic
  fun getDefaultClipWidth(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_width)

  @JvmStatic
  fun getDefaultClipHeight(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_height)

  @JvmStatic
  fun getConnectorRollOffsetX(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_roll_translation_x)

  @JvmStatic
  fun getConnectorRollOffsetY(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_roll_translation_y)

  @JvmStatic
  fun getConnectorRollWidth(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_roll_width)

  @JvmStatic
  fun getConnectorRollHeight(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_roll_height)

  @JvmStatic
  fun getConnectionWidth(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connection_width)

  @JvmStatic
  fun getConnectionAux(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connection_aux)

  @JvmStatic
  fun getConnectorWidth(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_width)

  /**
   * The dash on and off lengths are read separately, so a dash pattern needs both values.
   */
  @JvmStatic
  fun getConnectorDashOn(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_dash_on)

  @JvmStatic
  fun getConnectorDashOff(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_connector_dash_off)

  @JvmStatic
  fun getGroupGripWidth(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_group_grip_width)

  @JvmStatic
  fun getGroupGripHeight(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_group_grip_height)

  @JvmStatic
  fun getGroupGripCenterOffsetX(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_group_grip_center_offset_x)

  @JvmStatic
  fun getGroupGripRadius(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_group_grip_radius)

  @JvmStatic
  fun getUnderClipOffsetX(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_under_clip_translation_x)

  @JvmStatic
  fun getUnderClipOffsetY(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_under_clip_translation_y)

  /**
   * The horizontal and vertical clip spacing come from separate resources and can differ.
   */
  @JvmStatic
  fun getClipSpaceH(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_space_h)

  @JvmStatic
  fun getClipSpaceV(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_space_v)

  @JvmStatic
  fun getClipInitialOffsetX(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_initial_offset_x)

  @JvmStatic
  fun getClipInitialOffsetY(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_initial_offset_y)

  @JvmStatic
  fun getClipMoveThreshold(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_clip_move_threshold)

  /**
   * Like every getter here, this value is in pixels, not note points.
   */
  @JvmStatic
  fun getHitTestCell(context: Context): Float =
      context.resources.getDimension(R.dimen.desktop_hit_test_cell)

  // Clip width in note points; converts between note points and device pixels.
  private var IPAD_CLIP_WIDTH = 160f
}
