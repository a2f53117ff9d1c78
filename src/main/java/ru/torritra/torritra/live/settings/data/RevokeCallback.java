/*
 * Both callbacks have empty bodies, so a successful response, an error status and a network
 * failure all end without any action, logging or retry.
 */
package ru.torritra.torritra.live.settings.data;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Ignores the outcome of a token revocation request. */
final class RevokeCallback implements Callback<ResponseBody> {
  @Override
  public void onFailure(final Call<ResponseBody> call, final Throwable t) {
  }

  @Override
  public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
  }
}
