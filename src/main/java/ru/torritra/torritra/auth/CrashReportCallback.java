/*
 * Retrofit callback whose two methods do nothing, so crash reports can be enqueued without any
 * result handling.
 */
package ru.torritra.torritra.auth;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// The outcome of a crash report is ignored.
public final class CrashReportCallback implements Callback<ResponseBody> {

    CrashReportCallback() {
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    }
}
