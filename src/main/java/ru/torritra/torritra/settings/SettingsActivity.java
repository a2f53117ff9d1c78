package ru.torritra.torritra.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashMap;

import ru.torritra.torritra.MainActivity;
import ru.torritra.torritra.R;

public final class SettingsActivity extends AppCompatActivity {
    private HashMap viewCache;

    private final void setupToolbar() {
        setSupportActionBar((MaterialToolbar) findViewCached(ru.torritra.torritra.R.id.app_main_toolbar));
        ((TextView) findViewCached(ru.torritra.torritra.R.id.app_main_toolbar_title)).setText(R.string.toolbar_settings_title);
        ((MaterialToolbar) findViewCached(ru.torritra.torritra.R.id.app_main_toolbar)).setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                Intent mainActivity = new Intent(SettingsActivity.this, MainActivity.class);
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
            viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(id, findViewById);
        return findViewById;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        TextView activity_settings_version_name_tv = (TextView) findViewCached(ru.torritra.torritra.R.id.activity_settings_version_name_tv);
        activity_settings_version_name_tv.setText(getString(R.string.activity_settings_version_name_title, new Object[]{"2.79"}));
        FragmentTransaction childFragmentTransaction = getSupportFragmentManager().beginTransaction();
        childFragmentTransaction.replace(R.id.fragment_settings, new SettingsFragment());
        childFragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
