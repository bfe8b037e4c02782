/*
 * Runs the settings screen: after pref_settings is inflated, onCreate finds each preference by key
 * and sets its summary and change listener, reading current values from the app-wide preferences.
 * The server URL is validated before it is accepted, and the cache size list is filled at runtime.
 * The licenses entry hands its click to a parent fragment or the activity through
 * OnShowLicensesListener. Every lookup uses a safe cast, so a missing key or a different
 * preference type skips that setup.
 */
package tv.dratenix.loilonote.preferences

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.EditTextPreferenceFix
import android.support.v7.preference.ListPreference
import android.support.v7.preference.PreferenceFragmentCompatFix
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.napis.ServerInformation

class SettingsFragment : PreferenceFragmentCompatFix() {
    /**
     * Implemented by the parent fragment or the host activity to open the license screen, and the
     * parent fragment is asked first.
     */
    interface OnShowLicensesListener {
        fun onSettingsShowLicensesRequested()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_settings)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val preferences = drateNixApp?.preferences

        (findPreference("settings/server_url") as? EditTextPreferenceFix)
            ?.apply {
                summary = preferences?.serverInformation.toString()

                setOnPreferenceChangeListener listener@{ preference, newValue ->
                    val urlString = newValue.toString()

                    // Returning false rejects the new value so it is not saved. When validate
                    // throws, its message is shown in a dialog, or the generic invalid URL text if
                    // the message is null.
                    try {
                        this@SettingsFragment.context?.let { context ->
                            ServerInformation.validate(context, urlString)
                            preference.summary = urlString
                        }

                        return@listener true
                    } catch (error: IllegalArgumentException) {
                        this@SettingsFragment.context?.let { context ->
                            (error.message ?: context.getString(R.string.invalid_url))
                                .let { MessageDialogFragment.newInstance(it) }
                                .show(childFragmentManager, null)
                        }

                        return@listener false
                    }
                }
            }

        (findPreference("settings/cache_size_limit") as? ListPreference)
            ?.apply {
                val availableOptions = CacheSizeLimit.listAvailableOptions(requireContext())

                entries = availableOptions
                    .map { it.text }
                    .toTypedArray()

                // Values are the enum ordinal as a string, so the option with ordinal 2 is stored
                // and matched back as "2"; reordering the enum would change what a saved string
                // means.
                entryValues = availableOptions
                    .map { it.value.ordinal.toString() }
                    .toTypedArray()

                val selectedOption = preferences?.cacheSizeLimit

                (availableOptions
                    .indexOfFirst { it.value == selectedOption }
                )
                    .takeIf { it >= 0 }
                    ?.let { index ->
                        setValueIndex(index)

                        summary = availableOptions[index].text
                    }

                setOnPreferenceChangeListener { preference, newValue ->
                    (preference as? ListPreference)
                        ?.let { listPreference ->
                            val selectedIndex = listPreference.findIndexOfValue(newValue.toString())

                            listPreference.summary = availableOptions[selectedIndex].text

                            true
                        } ?: false
                }
            }

        (findPreference("settings/app_notification_acceralator_enable") as? CheckBoxPreference)
            ?.setOnPreferenceChangeListener { _, _ -> true }

        (findPreference("settings/quick_send_back_enable") as? CheckBoxPreference)
            ?.setOnPreferenceChangeListener { _, _ -> true }

        // The version text is fixed here in code rather than read from the installed package.
        findPreference("meta/app_version")?.let { preference ->
            preference.summary = "2.6.1(60)"
        }

        findPreference("meta/show_licenses")?.let { preference ->
            preference.setOnPreferenceClickListener {
                ((parentFragment as? OnShowLicensesListener)
                    ?: (activity as? OnShowLicensesListener))
                    ?.onSettingsShowLicensesRequested()

                // Returning true marks the click as handled, even when neither the parent fragment
                // nor the activity implements the listener.
                true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as? AppCompatActivity)
            ?.supportActionBar
            ?.title = getString(R.string.settings)
    }
}
