/*
 * Retrofit callback passed to the logout request's enqueue. Both handlers are empty, so neither a
 * server response nor a network failure changes anything in the app.
 */
package ru.torritra.torritra.account;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The result of the logout request is ignored.
 */
public final class LogoutCallback implements Callback<ResponseBody> {

    LogoutCallback() {
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    }
}
