/*
 * Shows the preferences from pref_notification and records each toggle of the news and donation
 * switches in pendingChanges, keyed by change type. Every resume re-attaches the switch listeners.
 * On pause, if the user has credentials, each pending change is signed with an MD5 over its
 * parameters plus the stored private key and sent as its own settings request. The news switch
 * also updates AppPreferences locally. The donation switch only queues its change and is enabled
 * only when credentials exist.
 */
package ru.torritra.torritra.settings;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.DialogHelper;
import ru.torritra.torritra.utils.HashUtils;

public final class SettingsFragment extends PreferenceFragmentCompat {
    private HashMap<Integer, View> viewCache;
    /**
     * Maps a change type ("news" or "donation") to "enabled" or "disabled". A second toggle of the
     * same switch before pause overwrites the first, so only the last value is sent.
     */
    private final HashMap<String, String> pendingChanges = new HashMap<>();

    private final void setupDonationSwitch() {
        // Without credentials no listener is attached and an error dialog is shown instead; this
        // check runs on every resume.
        if (AppPreferences.INSTANCE.hasUserCredentials(getContext())) {
            SwitchPreference switchPreference = (SwitchPreference) findPreference("notification_donates");
            if (switchPreference != null) {
                switchPreference.setEnabled(true);
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public final boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning false rejects the change, so a value that is not a Boolean
                        // leaves the stored preference as it was.
                        boolean accepted = false;
                        if (newValue instanceof Boolean) {
                            SettingsFragment.this.pendingChanges.put("donation", SettingsFragment.this.describeState((Boolean) newValue));
                            accepted = true;
                        }
                        return accepted;
                    }
                });
            }
            return;
        }
        DialogHelper.showDialog(getActivity(), R.string.activity_settings_unauthorized_error_msg, R.string.got_it_button, null, false);
    }

    private final void setupNewsSwitch() {
        Preference newsPreference = (SwitchPreference) findPreference("notification_news");
        if (newsPreference != null) {
            newsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean accepted = false;
                    if (newValue instanceof Boolean) {
                        AppPreferences.INSTANCE.setNewsSubscription((Boolean) newValue);
                        SettingsFragment.this.pendingChanges.put("news", SettingsFragment.this.describeState((Boolean) newValue));
                        accepted = true;
                    }
                    return accepted;
                }
            });
        }
    }

    /**
     * Null and FALSE both give "disabled".
     */
    private final String describeState(Boolean value) {
        return Boolean.TRUE.equals(value) ? "enabled" : "disabled";
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.pref_notification, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a vertical divider between preference rows.
        getListView().addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without credentials pendingChanges is not cleared, so queued changes wait for a later
        // pause at which credentials exist.
        if (AppPreferences.INSTANCE.hasUserCredentials(getActivity() != null ? getActivity().getApplicationContext() : null)) {
            String userId = AppPreferences.INSTANCE.getUserId(getActivity() != null ? getActivity().getApplicationContext() : null);
            String serviceId = AppPreferences.INSTANCE.getServiceId(getActivity() != null ? getActivity().getApplicationContext() : null);
            String privateKey = AppPreferences.INSTANCE.getPrivateKey(getActivity() != null ? getActivity().getApplicationContext() : null);
            String instanceToken = AppPreferences.INSTANCE.getFirebaseInstanceToken();
            for (Map.Entry<String, String> entry : this.pendingChanges.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Signature over the request parameters followed by the private key.
                StringBuilder signSource = new StringBuilder();
                // Parameters are appended in alphabetical order of name with no separators, then
                // the key. For service 7, type news, user 42 and value enabled, the source is
                // service_id=7type=newsuser_id=42value=enabled followed by the key.
                signSource.append("service_id=");
                signSource.append(serviceId);
                signSource.append("type=");
                signSource.append(key);
                signSource.append("user_id=");
                signSource.append(userId);
                signSource.append("value=");
                signSource.append(value);
                signSource.append(privateKey);
                String sign = HashUtils.INSTANCE.md5(signSource.toString());
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl("https://api.example/");
                // A new Retrofit instance is built for each change. The instance token goes out as
                // the device-id header and the computed sign as the sign parameter.
                builder.build().create(SettingsRequest.class).sendNotificationSettings(instanceToken, userId, serviceId, key, value, sign).enqueue(new SettingsSaveCallback());
            }
            // Each change is sent once.
            this.pendingChanges.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because readAgain is true, the XML defaults are applied on every resume, though only to
        // keys that have no stored value yet.
        PreferenceManager.setDefaultValues(getContext(), R.xml.pref_notification, true);
        // The listeners are set again on each resume, replacing those attached on the previous
        // resume.
        setupNewsSwitch();
        setupDonationSwitch();
    }
}
