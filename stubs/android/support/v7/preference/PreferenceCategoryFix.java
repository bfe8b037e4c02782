// Stand-in for the preference fix library's category, which no registry serves: the support
// library's PreferenceCategory under the name that the app and its preference XML use.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategoryFix extends PreferenceCategory {

    public PreferenceCategoryFix(Context context) {
        super(context);
    }

    public PreferenceCategoryFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
