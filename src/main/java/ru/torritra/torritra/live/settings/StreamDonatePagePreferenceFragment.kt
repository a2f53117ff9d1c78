/*
 * Shows the donate-page settings screen and keeps its two linked preferences in step: a switch
 * that means "use the generated donate link" and a text field holding the link. Every top-level
 * preference reports its changes to this fragment. Turning the switch on fills the field with the
 * generated link and locks it, and turning it off clears and unlocks it. Typing a link by hand
 * sets the switch to match. On each resume, a user with credentials gets the switch enabled and,
 * if no link was ever stored, the generated one.
 */
package ru.torritra.torritra.live.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.DividerItemDecoration
import ru.torritra.torritra.R
import ru.torritra.torritra.utils.AppPreferences

class StreamDonatePagePreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {
    private var viewCache: HashMap<Int, View>? = null

    private fun initDonateLinkPrefs() {
        // Without credentials the switch keeps the enabled state set in the XML resource, and no
        // link is generated.
        if (AppPreferences.hasUserCredentials(context)) {
            val switchPreference = findPreference<SwitchPreference>(getString(R.string.pref_stream_donate_page_copy_link_switch_key))

            switchPreference?.let { it.isEnabled = true }

            // Only a missing key triggers generation, so a link stored earlier is never
            // overwritten on resume.
            if (this.getPreferenceValue(getString(R.string.pref_stream_donate_page_link_key)) == null)
                updateLinkPreference(true)
        }
    }

    /**
     * Returns null only when the key is absent from the shared preferences file; any stored value
     * is returned as is.
     */
    private fun getPreferenceValue(key: String): String? {
        var value: String? = null
        context?.getSharedPreferences("ru.torritra.torritra_preferences", Context.MODE_PRIVATE)?.let {
            if (it.contains(key)) {
                value = it.getString(key, "")
            }
        }

        return value
    }

    private fun updateLinkPreference(enabled: Boolean) {
        val editTextPreference = findPreference<EditTextPreference>(getString(R.string.pref_stream_donate_page_link_key))

        // A generated link is read-only; turning the switch off makes the field editable again.
        editTextPreference?.let { it.isEnabled = !enabled }

        editTextPreference?.text = if (enabled) "https://torritra.ru/don/" + AppPreferences.getUserId(context) else ""
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_donate_page, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        val key = preference?.key
        if (key == context?.getString(R.string.pref_stream_donate_page_copy_link_switch_key)) {
            // The switch delivers a Boolean here.
            updateLinkPreference(newValue as Boolean)
        } else if (key == context?.getString(R.string.pref_stream_donate_page_link_key)) {
            val copyLinkSwitchPreference = findPreference<SwitchPreference>(context?.getString(R.string.pref_stream_donate_page_copy_link_switch_key)
                    ?: "")
            // Example: typing exactly the generated address turns the switch on; any other text
            // turns it off.
            copyLinkSwitchPreference?.isChecked = newValue as String == "https://torritra.ru/don/" + AppPreferences.getUserId(context)
        }

        // Returning true lets the new value be saved.
        return true
    }

    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        if (preferenceScreen != null) {
            // Only direct children of the screen get the listener; preferences nested inside a
            // category are not reached.
            for (idx in 0 until preferenceScreen.preferenceCount) {
                val preference: Preference = preferenceScreen.getPreference(idx)
                preference.isIconSpaceReserved = false

                preference.onPreferenceChangeListener = this
            }

            super.setPreferenceScreen(preferenceScreen)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        initDonateLinkPrefs()
    }

    fun clearViewCache() {
        this.viewCache?.clear()
    }

}
