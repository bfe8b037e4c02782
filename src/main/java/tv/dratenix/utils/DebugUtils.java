/*
 * Reports whether the app's manifest flags mark it debuggable.
 */
package tv.dratenix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtils {
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                == ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
