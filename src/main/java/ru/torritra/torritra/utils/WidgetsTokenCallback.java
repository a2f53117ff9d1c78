/*
 * A Retrofit callback for the widgets-token request. A successful HTTP answer whose body has a
 * status other than "error" stores the returned token as the widget id through AppPreferences. Any
 * other answer, including a transport failure, leaves the stored value unchanged.
 */
package ru.torritra.torritra.utils;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.torritra.torritra.auth.WidgetsToken;

/**
 * Stores the widgets token of a successful answer as the widget id; failures are ignored.
 */
final class WidgetsTokenCallback implements Callback<WidgetsToken> {
    private final Context context;

    WidgetsTokenCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<WidgetsToken> call, Response<WidgetsToken> response) {
        WidgetsToken token = response.body();
        if (response.isSuccessful() && token != null && !"error".equals(token.getStatus())) {
            AppPreferences.setWidgetIdValue(context, token.getWidgetsToken());
        }
    }

    @Override
    public void onFailure(Call<WidgetsToken> call, Throwable t) {
    }
}
