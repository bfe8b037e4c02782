/*
 * Builds the open-source license screen: after pref_licenses is loaded, onCreate appends a header
 * category and then one LongSummaryPreference per file in the assets' licenses folder, with that
 * file's text as the summary. LongSummaryPreference keeps these long texts from being cut off, and
 * onStart sets the action bar title.
 */
package tv.dratenix.loilonote.preferences

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceCategoryFix
import android.support.v7.preference.PreferenceFragmentCompatFix
import tv.dratenix.loilonote.R
import tv.dratenix.utils.FilePathUtils

class LicensesFragment : PreferenceFragmentCompatFix() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_licenses)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = preferenceScreen.context

        preferenceScreen.addPreference(PreferenceCategoryFix(context).apply {
            title = "THE FOLLOWING IS SOFTWARE LICENSED BY THIRD PARTIES UNDER OPEN SOURCE LICENSES THAT MAY BE USED BY THIS PRODUCT."
        })

        // License texts are read from the fragment's assets
        val licenseFiles = this.context?.assets?.list("licenses") ?: return

        // An empty licenses folder leaves only the header category on the screen.
        for (licenseFile in licenseFiles) {
            // Each file is read whole into one string, and the use block closes the stream even if
            // reading throws.
            val licenseContents = this.context?.assets?.open("licenses/$licenseFile")?.use { it.reader().readText() }
            preferenceScreen.addPreference(LongSummaryPreference(preferenceScreen.context).apply {
                title = FilePathUtils.getFileNameWithoutExtension(licenseFile)
                summary = licenseContents
            })
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as? AppCompatActivity)
            ?.supportActionBar
            ?.title = context?.getString(R.string.open_source_license_label)
    }
}
