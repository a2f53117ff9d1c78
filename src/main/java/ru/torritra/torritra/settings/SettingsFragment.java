package ru.torritra.torritra.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.g_2;
import androidx.preference.j_2;

import java.util.HashMap;
import java.util.Map;

import l.u;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.DialogHelper;
import ru.torritra.torritra.utils.HashUtils;

public final class SettingsFragment extends g_2 {
    private HashMap savedChanges;
    private final HashMap<String, String> pendingChanges = new HashMap<>();

    static {
        new Companion();
    }

    private final void setupDonationSwitch() {
        if (AppPreferences.INSTANCE.hasUserCredentials(y())) {
            SwitchPreference switchPreference = (SwitchPreference) a("notification_donates");
            if (switchPreference != null) {
                switchPreference.e(true);
            }
            if (switchPreference != null) {
                switchPreference.a(new Preference.d_2() {

                    @Override
                    public final boolean a(Preference preference, Object newValue) {
                        boolean it = false;
                        if (newValue instanceof Boolean) {
                            SettingsFragment.this.pendingChanges.put("donation", SettingsFragment.this.describeState((Boolean) newValue));
                            it = true;
                        }
                        return it;
                    }
                });
                return;
            }
            return;
        }
        DialogHelper dialogHelper = DialogHelper.INSTANCE;
        DialogHelper.showDialog$default(dialogHelper, r(), Integer.valueOf(R.string.activity_settings_unauthorized_error_msg), R.string.got_it_button, null, false, 8, null);
    }

    private final void setupNewsSwitch() {
        Preference newsPreference = (SwitchPreference) a("notification_news");
        if (newsPreference != null) {
            newsPreference.a(new Preference.d_2() {
                @Override
                public final boolean a(Preference preference, Object newValue) {
                    boolean it = false;
                    if (newValue instanceof Boolean) {
                        AppPreferences.INSTANCE.setNewsSubscription(((Boolean) newValue).booleanValue());
                        SettingsFragment.this.pendingChanges.put("news", SettingsFragment.this.describeState((Boolean) newValue));
                        it = true;
                    }
                    return it;
                }
            });
        }
    }

    private final String describeState(Boolean value) {
        return Boolean.TRUE.equals(value) ? "enabled" : "disabled";
    }

    @Override
    public void a(Bundle bundle, String rootKey) {
        a(R.xml.pref_notification, rootKey);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        D0().addItemDecoration(new androidx.recyclerview.widget.g_2(y(), 1));
    }

    @Override
    public void g0() {
        super.g0();
        clearSavedChanges();
    }

    public void clearSavedChanges() {
        HashMap hashMap = this.savedChanges;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void i0() {
        super.i0();
        if (AppPreferences.INSTANCE.hasUserCredentials(r() != null ? r().getApplicationContext() : null)) {
            AppPreferences appPreferences = AppPreferences.INSTANCE;
            Activity r = r();
            Object obj = null;
            String userId = appPreferences.getUserId(r != null ? r.getApplicationContext() : null);
            AppPreferences appPreferences2 = AppPreferences.INSTANCE;
            Activity r2 = r();
            String serviceId = appPreferences2.getServiceId(r2 != null ? r2.getApplicationContext() : null);
            AppPreferences appPreferences3 = AppPreferences.INSTANCE;
            Activity r3 = r();
            if (r3 != null) {
                obj = r3.getApplicationContext();
            }
            String privateKey = appPreferences3.getPrivateKey((Context) obj);
            String instanceToken = AppPreferences.INSTANCE.getFirebaseInstanceToken();
            for (Map.Entry<String, String> entry : this.pendingChanges.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Signature over the request parameters followed by the private key.
                StringBuilder signSource = new StringBuilder();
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
                u.b_2 builder = new u.b_2();
                builder.a("https://api.example/");
                builder.a().a(SettingsRequest.class).sendNotificationSettings(instanceToken, userId, serviceId, key, value, sign).a(new SettingsSaveCallback());
            }
        }
    }

    @Override
    public void j0() {
        super.j0();
        j_2.a(y(), R.xml.pref_notification, true);
        setupNewsSwitch();
        setupDonationSwitch();
    }

    public SettingsFragment() {
        String simpleName = SettingsFragment.class.getSimpleName();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
