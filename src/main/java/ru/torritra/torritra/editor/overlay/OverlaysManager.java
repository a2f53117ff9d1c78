/*
 * Saves and loads the editor's overlay list as one JSON array in the default SharedPreferences.
 * Gson and the preferences are static and stay null until initialize runs. Before that,
 * loadOverlays returns an empty list and saveOverlays writes nothing. restoreOverlays initializes
 * them itself if needed. Gson picks each element's subclass from its mType value through
 * OverlayRegistry.
 */
package ru.torritra.torritra.editor.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OverlaysManager {
    /**
     * Every method is static, so this instance holds no state.
     */
    public static final OverlaysManager INSTANCE = new OverlaysManager();
    /**
     * Both are null until initialize assigns them.
     */
    private static Gson gson;
    private static SharedPreferences preferences;

    private OverlaysManager() {
    }

    public static List<BaseOverlay> loadOverlays() {
        try {
            SharedPreferences sharedPreferences = preferences;
            BaseOverlay[] overlays = null;
            // A missing key gives "", and missing preferences give null. Both lead to the empty
            // list.
            String json = sharedPreferences != null ? sharedPreferences.getString("OverlaysManager.KEY_OVERLAYS_DATA", "") : null;
            if (!(json == null || json.length() == 0)) {
                Gson currentGson = gson;
                if (currentGson != null) {
                    // If Gson is not initialized, overlays stays null and an empty list is
                    // returned.
                    overlays = currentGson.fromJson(json, BaseOverlay[].class);
                }
                // An empty array also returns Collections.emptyList(), which cannot be modified,
                // unlike the ArrayList built below.
                if (overlays != null && !(overlays.length == 0)) {
                    ArrayList<BaseOverlay> list = new ArrayList<>();
                    // Skip overlays without an id
                    for (BaseOverlay overlay : overlays) {
                        String id = overlay.getId();
                        if (!(id == null || id.length() == 0)) {
                            list.add(overlay);
                        }
                    }
                    return list;
                }
            }
            return Collections.emptyList();
        } catch (NumberFormatException e) {
            return Collections.emptyList();
        } catch (JsonParseException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Rewrites the stored list without overlays of type 0 and type 4. A null context does nothing.
     * Any RuntimeException removes the stored key completely.
     */
    public static void restoreOverlays(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Lazy setup. This is the only method here that initializes by itself.
            if (preferences == null || gson == null) {
                initialize(context);
            }
            SharedPreferences sharedPreferences = preferences;
            ArrayList<BaseOverlay> list = null;
            // The default here is null where loadOverlays uses "", but both go to the same
            // emptiness check.
            String json = sharedPreferences != null ? sharedPreferences.getString("OverlaysManager.KEY_OVERLAYS_DATA", null) : null;
            if (!(json == null || json.length() == 0)) {
                Gson currentGson = gson;
                if (currentGson != null) {
                    BaseOverlay[] overlays = currentGson.fromJson(json, BaseOverlay[].class);
                    if (overlays != null) {
                        list = new ArrayList<>();
                        // Widget (0) and pair text (4) overlays are not kept
                        for (BaseOverlay baseOverlay : overlays) {
                            if (baseOverlay.getMType() != 0 && baseOverlay.getMType() != 4) {
                                list.add(baseOverlay);
                            }
                        }
                    }
                }
                // The list stays null when Gson is missing or parsing gives null, and then nothing
                // is written.
                if (list != null) {
                    saveOverlays(list);
                }
            }
        } catch (RuntimeException e) {
            // apply writes asynchronously. After this, loadOverlays returns an empty list.
            SharedPreferences currentPreferences = preferences;
            if (currentPreferences != null) {
                SharedPreferences.Editor edit = currentPreferences.edit();
                if (edit != null) {
                    SharedPreferences.Editor remove = edit.remove("OverlaysManager.KEY_OVERLAYS_DATA");
                    if (remove != null) {
                        remove.apply();
                    }
                }
            }
        }
    }

    @SuppressLint({"ApplySharedPref"})
    public static void saveOverlays(List<? extends BaseOverlay> list) {
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                Gson currentGson = gson;
                SharedPreferences.Editor putString = edit.putString("OverlaysManager.KEY_OVERLAYS_DATA", currentGson != null ? currentGson.toJson(list) : null);
                if (putString != null) {
                    putString.commit();
                }
            }
        }
    }

    /**
     * Replaces both static fields on every call.
     */
    public static void initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        GsonBuilder builder = new GsonBuilder();
        // Overlay subclasses are told apart by their "mType" field
        OverlayRegistry factory = OverlayRegistry.of(BaseOverlay.class, "mType");
        // For example, an element with mType 2 is read as EditorSourceImage.
        factory.registerSubtype(EditorSourceWidget.class, String.valueOf(0));
        factory.registerSubtype(EditorSourceUrl.class, String.valueOf(1));
        factory.registerSubtype(EditorSourceImage.class, String.valueOf(2));
        factory.registerSubtype(EditorTextLabel.class, String.valueOf(3));
        factory.registerSubtype(PairTextOverlay.class, String.valueOf(4));
        builder.registerTypeAdapterFactory(factory);
        gson = builder.create();
    }
}
