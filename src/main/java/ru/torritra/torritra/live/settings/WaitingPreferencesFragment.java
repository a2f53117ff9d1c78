/*
 * Lets the user choose between the standard waiting-scene image and a custom one, with a preview
 * and a start-immediately switch. onViewCreated gets the fragment-scoped ImageSettingsViewModel
 * and observes its path, so each emission rebinds the list, the switch and the preview; it then
 * seeds the path from AppPreferences.getBroadcastWaitingScene. Choosing the custom entry opens a
 * GET_CONTENT picker, and onActivityResult copies the returned image into overlay_images and
 * publishes its path. A cancelled or failed pick clears the path, which returns the screen to the
 * standard scene. Setting and clearing both go through the ViewModel, which also saves the path.
 */
package ru.torritra.torritra.live.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

import ru.torritra.torritra.R;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.BitmapUtils;
import ru.torritra.torritra.utils.ToastHelper;

public final class WaitingPreferencesFragment extends PreferenceFragmentCompat implements ResetListener {
    /**
     * Request code that onActivityResult matches. It differs from the thumbnail screen's code.
     */
    private static final int RC_IMAGE_PICKER = 23251;

    private ImageSettingsViewModel viewModel;
    private HashMap cachedViews;

    /**
     * Starts a chooser over every app that can return an image, or shows a toast when no app can.
     * Nothing happens when no activity is attached.
     */
    private final void openImagePicker() {
        androidx.fragment.app.FragmentActivity activity = this.getActivity();
        if (activity != null) {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                Resources resources = activity.getResources();

                Intent chooserIntent = Intent.createChooser(intent, resources != null ? resources.getString(R.string.editor_select_image_title) : null);
                activity.startActivityForResult(chooserIntent, RC_IMAGE_PICKER);
            } else {
                ToastHelper.showToast(activity.getApplicationContext(), "Cannot find an app to select image...", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * The summary follows the switch state, and turning the switch on shows a notice dialog that
     * can't be cancelled. This runs on every path emission, so the provider and listener are
     * replaced each time.
     */
    private final void bindStartImmediatelySwitch() {
        String key = this.getString(R.string.pref_start_stream_immediately_key);
        SwitchPreference startStreamSwitch = findPreference(key);
        if (startStreamSwitch != null) {
            startStreamSwitch.setSummaryProvider(new Preference.SummaryProvider<SwitchPreference>() {
                @Override
                public final CharSequence provideSummary(SwitchPreference it) {
                    return WaitingPreferencesFragment.this.getString(it.isChecked() ? R.string.pref_start_wt_waiting_scene_on : R.string.pref_start_wt_waiting_scene_off);
                }
            });
        }

        if (startStreamSwitch != null) {
            startStreamSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (newValue instanceof Boolean && ((Boolean) newValue).booleanValue()) {
                        androidx.fragment.app.FragmentActivity activity = WaitingPreferencesFragment.this.getActivity();
                        if (activity != null) {
                            (new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity, R.style.MaterialAlertDialogTheme)).setTitle(android.R.string.dialog_alert_title).setMessage(R.string.waiting_scene_notice_msg).setPositiveButton(R.string.msg_ok, null).setCancelable(false).show();
                        }
                    }

                    // The change is always accepted; the dialog only informs and does not block
                    // it.
                    return true;
                }
            });
        }

    }

    /**
     * Passes a stream opened on the picked Uri to BitmapUtils.copyStreamToFile, writing to a file
     * in overlay_images named with a random UUID, then publishes the path. A failed directory
     * creation throws a RuntimeException out of this method, which onActivityResult catches. A
     * failed copy is swallowed and leaves the ViewModel unchanged.
     */
    private final void importImage(Uri source) {
        Context ctx = this.getContext();
        InputStream is = null;
        ApplicationInfo appInfo;
        String dataDir;
        if (ctx != null && (appInfo = ctx.getApplicationInfo()) != null) {
            dataDir = appInfo.dataDir;
        } else {
            dataDir = null;
        }

        File imagesDir = new File(dataDir, "overlay_images");

        if (source != null) {
            if (!imagesDir.exists() && !imagesDir.mkdir()) {
                throw new RuntimeException("can't create dir " + imagesDir);
            }

            try {

                Context context = this.getContext();
                if (context != null) {
                    ContentResolver resolver = context.getContentResolver();
                    if (resolver != null) {
                        is = resolver.openInputStream(source);
                    }
                }

                File imageFile = new File(imagesDir, UUID.randomUUID().toString() + ".png");
                BitmapUtils.INSTANCE.copyStreamToFile(is, imageFile);
                ImageSettingsViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.setImagePath(imageFile.getAbsolutePath());
                }

            } catch (IOException e) {
                // A failed copy leaves the current image unchanged.
            }
        }
    }

    /**
     * A null or empty path shows the bundled screensaver asset and removes the reset listener. A
     * custom path sets this fragment as the listener, so a reset reaches onReset.
     */
    private final void bindPreviewWidget(String thumbnailPath) {
        ImageViewPreference preview = findPreference("pref_waiting_scene_preview_widget_key");
        if (preview != null) {

            if (thumbnailPath == null || thumbnailPath.length() == 0) {
                preview.setResetListener(null);
                Uri uri = Uri.parse("file:///android_asset/images/screensaver.png");
                // getPath() of this Uri yields /android_asset/images/screensaver.png, and that is
                // the path the preview receives.
                thumbnailPath = uri.getPath();
            } else {
                preview.setResetListener(this);
            }

            preview.setImagePath(thumbnailPath);
        }
    }

    /**
     * Keeps the list value in step with the path: null or empty selects the standard entry, and
     * anything else selects the custom entry. Choosing a non-standard entry opens the picker,
     * while choosing the standard one clears the path. Also rebinds the start-immediately switch.
     */
    private final void bindSceneList(final String thumbnailPath) {
        ListPreference sceneList = findPreference("broadcast_waiting_scene");
        if (sceneList != null) {
            sceneList.setValue(this.getString(thumbnailPath == null || thumbnailPath.length() == 0 ? R.string.pref_waiting_scene_standart_value : R.string.pref_waiting_scene_custom_value));
        }

        if (sceneList != null) {
            sceneList.setSummaryProvider(new Preference.SummaryProvider<ListPreference>() {
                @Override
                public final CharSequence provideSummary(ListPreference it) {
                    return WaitingPreferencesFragment.this.getString(TextUtils.equals(it.getValue(), WaitingPreferencesFragment.this.getString(R.string.pref_waiting_scene_standart_value)) ? R.string.pref_waiting_scene_standart_summary : R.string.pref_waiting_scene_custom_summary);
                }
            });
        }

        if (sceneList != null) {
            sceneList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference it, Object newValue) {
                    // The change is accepted at once. If the pick is then cancelled,
                    // onActivityResult clears the path, and the resulting null emission sets the
                    // list back to standard.
                    if (!TextUtils.equals(newValue.toString(), WaitingPreferencesFragment.this.getString(R.string.pref_waiting_scene_standart_value))) {
                        WaitingPreferencesFragment.this.openImagePicker();
                    } else {
                        ImageSettingsViewModel viewModel = WaitingPreferencesFragment.this.viewModel;
                        if (viewModel != null) {
                            viewModel.clearImage();
                        }
                    }

                    return true;
                }
            });
        }

        this.bindStartImmediatelySwitch();
    }

    public void clearCachedViews() {
        if (this.cachedViews != null) {
            this.cachedViews.clear();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_IMAGE_PICKER) {
            try {
                if (resultCode == Activity.RESULT_OK && (data != null ? data.getData() : null) != null) {
                    this.importImage(data.getData());
                    return;
                }
            } catch (Exception e) {
                // An exception from importImage, such as a failed directory creation, is shown in
                // a toast and then falls through to clearImage.
                ToastHelper.showToast(this.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT);
            }

            // Reached on cancel, on empty data or after an exception. Clearing the path returns
            // the list and the preview to the standard scene.
            ImageSettingsViewModel viewModel = this.viewModel;
            if (viewModel != null) {
                viewModel.clearImage();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.settings_waiting_scene, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getListView().addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(this.getContext(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));
        // Scoped to this fragment. The observer below is tied to the view lifecycle, so it is
        // removed in onDestroyView.
        this.viewModel = ViewModelProviders.of(this, new androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())).get(ImageSettingsViewModel.class);
        ImageSettingsViewModel model = this.viewModel;
        if (model != null) {

            LiveData<String> pathLiveData = model.getPathLiveData();
            if (pathLiveData != null) {
                pathLiveData.observe(this.getViewLifecycleOwner(), new Observer<String>() {
                    @Override
                    public final void onChanged(String it) {
                        WaitingPreferencesFragment.this.bindSceneList(it);
                        WaitingPreferencesFragment.this.bindPreviewWidget(it);
                    }
                });
            }
        }

        ImageSettingsViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            // Seeds the LiveData with the saved waiting scene. This also writes the same value
            // back through setWaitingScene.
            viewModel.setImagePath(AppPreferences.INSTANCE.getBroadcastWaitingScene(this.getContext()));
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCachedViews();
    }

    @Override
    public void onReset() {
        // Runs when the preview's reset fires. Clearing saves null, and the observer then shows
        // the standard scene again.
        ImageSettingsViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.clearImage();
        }
    }
}
