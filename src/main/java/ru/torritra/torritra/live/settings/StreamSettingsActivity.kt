/*
 * Hosts the settings screens. onCreate places the root StreamSettingsFragment in the container
 * once. A preference tap replaces the current fragment with the class the preference names and
 * adds a back-stack entry. Results with the listed request codes go to whichever fragment
 * currently fills the container.
 */
package ru.torritra.torritra.live.settings

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import ru.torritra.torritra.R

/**
 * Hosts StreamSettingsFragment and the sub-screens its preferences open. The fragments start
 * the sign-in and image pickers through the activity, so their results are forwarded here.
 */
class StreamSettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream_settings)
        setTitle(R.string.stream_settings_title)
        // On recreation the fragment manager restores the fragments itself, and adding the root
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.stream_settings_container, StreamSettingsFragment())
                .commit()
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // pref.fragment holds a class name, which the factory instantiates; returning true tells
        // the preference library that the navigation is handled here.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment)
        supportFragmentManager.beginTransaction()
            .replace(R.id.stream_settings_container, fragment)
            .addToBackStack(null)
            .commit()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the fragment now in the container receives these results; every other code takes
        // the default path.
        if (requestCode in FORWARDED_REQUESTS) {
            supportFragmentManager.findFragmentById(R.id.stream_settings_container)
                ?.onActivityResult(requestCode, resultCode, data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /** Twitch and YouTube sign-in, thumbnail and waiting-scene pickers. */
        private val FORWARDED_REQUESTS = setOf(3263, 2363, 2321, 23251)
    }
}
