package tv.dratenix.loilonote.preferences

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Shows the settings, and the open source licenses on top of them when asked. Both are preference
 * fragments filling the content view; up and back leave the licenses first, then the activity.
 */
class SettingsActivity : AppCompatActivity(), SettingsFragment.OnShowLicensesListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Up is shown so that onSupportNavigateUp can act as back.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After a restore the fragment manager brings the shown fragments back by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    override fun onSettingsShowLicensesRequested() {
        // Transactions after the state is saved would throw.
        if (supportFragmentManager.isStateSaved) {
            // The request is dropped rather than queued, so it has to be made again once the
            // activity is resumed.
            return
        }
        // On the back stack, so back or up pops the licenses and shows the settings again.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, LicensesFragment())
            .addToBackStack(null)
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up goes through back, so it first leaves the licenses, then finishes the activity.
        onBackPressed()
        return true
    }
}
