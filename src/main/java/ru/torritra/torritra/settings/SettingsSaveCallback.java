/*
 * Receives the outcome of each settings save request enqueued by SettingsFragment and ignores both
 * success and failure.
 */
package ru.torritra.torritra.settings;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class SettingsSaveCallback implements Callback<ResponseBody> {
    /**
     * Package-private, so only classes in the settings package can create it.
     */
    SettingsSaveCallback() {
    }

    // The result of saving the settings is not used.
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    }
}
