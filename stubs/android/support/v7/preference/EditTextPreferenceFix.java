// Stand-in for the preference fix library's text preference, which no registry serves: the support
// library's EditTextPreference under the name that the app and its preference XML use.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class EditTextPreferenceFix extends EditTextPreference {

    public EditTextPreferenceFix(Context context) {
        super(context);
    }

    public EditTextPreferenceFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
