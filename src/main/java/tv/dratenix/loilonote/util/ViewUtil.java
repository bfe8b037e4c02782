/*
 * Geometry helpers for views: point sum and difference, a view's rectangle from its position and
 * size, that rectangle carried up into an ancestor's coordinates, and rounded conversions between
 * dp and pixel sizes.
 */
package tv.dratenix.loilonote.util;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

public class ViewUtil {
  public static PointF add(PointF p1, PointF p2) {
    return new PointF(p1.x + p2.x, p1.y + p2.y);
  }

  public static PointF sub(PointF p1, PointF p2) {
    return new PointF(p1.x - p2.x, p1.y - p2.y);
  }

  public static RectF bounds(View v) {
    float left = v.getX();
    float top = v.getY();
    float right = left + v.getWidth();
    float bottom = top + v.getHeight();

    return new RectF(left, top, right, bottom);
  }

  public static RectF boundsInView(View v, View parent) {
    RectF r = bounds(v);

    ViewParent vp = v.getParent();

    // Each step adds the enclosing view's own offset. The walk stops at parent, or at the first
    // enclosing ViewParent that is not a View.
    while (vp != parent && View.class.isAssignableFrom(vp.getClass())) {
      View vpv = (View) vp;
      r.offset(vpv.getX(), vpv.getY());
      vp = vpv.getParent();
    }

    return r;
  }

  public static int dp(float density, float sizeInDp) {
    // Adding 0.5 before truncating rounds non-negative results to the nearest integer. For
    // example, 3 at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
    return (int) (sizeInDp * density + 0.5f);
  }

  public static int px(float density, float sizeInPx) {
    return (int) (sizeInPx / density + 0.5f);
  }
}
