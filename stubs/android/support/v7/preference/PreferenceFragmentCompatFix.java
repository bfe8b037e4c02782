// Stand-in for the preference fix library's fragment, which no registry serves: the support library's
// PreferenceFragmentCompat, with the theme's preferenceTheme given by the app's theme.
package android.support.v7.preference;

public abstract class PreferenceFragmentCompatFix extends PreferenceFragmentCompat {
}
