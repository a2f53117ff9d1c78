/*
 * Hosts the notification settings screen. onCreate inflates the layout, wires the toolbar, shows
 * the app version and places a SettingsFragment in the fragment_settings container. Views are
 * looked up through findViewCached, which remembers the findViewById result for each id in a map
 * created on first use. Leaving through the toolbar navigation starts MainActivity and finishes
 * this activity.
 */
package ru.torritra.torritra.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashMap;

import ru.torritra.torritra.BuildConfig;
import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;

public final class SettingsActivity extends AppCompatActivity {
    /**
     * Created on first use by findViewCached; maps a view id to the view found for it.
     */
    private HashMap<Integer, View> viewCache;

    private final void setupToolbar() {
        setSupportActionBar((MaterialToolbar) findViewCached(R.id.app_main_toolbar));
        ((TextView) findViewCached(R.id.app_main_toolbar_title)).setText(R.string.toolbar_settings_title);
        ((MaterialToolbar) findViewCached(R.id.app_main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Going back means starting MainActivity explicitly and then finishing, so this
                // screen is not left underneath it.
                Intent mainActivity = new Intent(SettingsActivity.this, MainActivity.class);
                // Zero means no launch flags, so MainActivity starts with its default launch
                // behaviour.
                mainActivity.setFlags(0);
                SettingsActivity.this.startActivity(mainActivity);
                SettingsActivity.this.finish();
            }
        });
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public View findViewCached(int id) {
        if (this.viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A null result from findViewById is also stored, but get then returns null, so the lookup
        // is simply repeated on the next call.
        View view = this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        this.viewCache.put(id, found);
        return found;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run after setContentView, because before inflation findViewById returns null and
        // that null would be what the toolbar code receives.
        setupToolbar();
        TextView versionNameTv = (TextView) findViewCached(R.id.activity_settings_version_name_tv);
        // The version string resource takes the build's version name as its format argument.
        versionNameTv.setText(getString(R.string.activity_settings_version_name_title, BuildConfig.VERSION_NAME));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_settings, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when this activity
        // pauses.
        overridePendingTransition(0, 0);
    }
}
