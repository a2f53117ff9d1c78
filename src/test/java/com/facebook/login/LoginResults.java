/*
 * Sits in the SDK's package to reach its package-private types. It builds the result intent for a
 * login by reading the request out of the started intent and wrapping a token result for that
 * request.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/** Test support: the result FacebookActivity returns for a login request (the SDK keeps these package-private). */
public final class LoginResults {
    private LoginResults() {
    }

    public static Intent tokenResult(Intent started, AccessToken token) {
        // The started intent must carry the request bundle, or getBundleExtra returns null and
        // this line throws.
        LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
    }
}
