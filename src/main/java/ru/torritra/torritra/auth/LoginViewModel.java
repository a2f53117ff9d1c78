/*
 * Drives login from a deep-link string. handleLoginUri parses the URI query and stores it through
 * AppPreferences. logIn then calls the remote API with the stored credentials and publishes the
 * resulting UserData, or null, to a lazily created MutableLiveData. A failed or non-2xx login
 * clears stored user data, and fetchRouteHost reads a report host from the Firebase root so
 * sendAuthFailReport can post an "authfail" report there. The pending call is kept in logInCall so
 * cancelLogIn can abort it, and onCleared drops the context, after which handleLoginUri only posts
 * null.
 */
package ru.torritra.torritra.auth;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.converter.gson.GsonConverterFactory;

import ru.torritra.torritra.R;
import ru.torritra.torritra.live.platforms.twitch.TwitchManager;
import ru.torritra.torritra.utils.AppPreferences;
import ru.torritra.torritra.utils.ToastHelper;
import ru.torritra.torritra.utils.UiUtils;

public final class LoginViewModel extends AndroidViewModel {

    /**
     * Weak, so the view model does not keep the application context pinned; it is read on each
     * handleLoginUri and cleared in onCleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Built on the first getUserDataSource call through LiveDataInitializer, so observers and
     * writers share one instance.
     */
    private final Lazy<MutableLiveData<UserData>> userLiveData;
    /**
     * Latest in-flight login, replaced by each logIn and nulled by cancelLogIn.
     */
    private Call<AuthModel> logInCall;

    public LoginViewModel(Application application) {
        super(application);
        this.contextRef = new WeakReference<>(application.getApplicationContext());
        this.userLiveData = LazyKt.lazy(LiveDataInitializer.INSTANCE);
    }

    /**
     * Read-only view of the same holder that getUserDataSource exposes for writing.
     */
    public final LiveData<UserData> getUserData() {
        return this.getUserDataSource();
    }

    public final MutableLiveData<UserData> getUserDataSource() {
        return this.userLiveData.getValue();
    }

    /**
     * Builds a fresh Retrofit client on every call, so an API endpoint changed in preferences
     * takes effect on the next login.
     */
    private final void logIn(final Context context) {
        ToastHelper.showToast(context, R.string.logging_in);
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(AppPreferences.INSTANCE.getApiEndpoint(context));
        GsonConverterFactory factory = GsonConverterFactory.create();
        builder.addConverterFactory(factory);
        Retrofit retrofit = builder.build();
        TorriTraApi service = retrofit.create(TorriTraApi.class);
        String userAgent = UiUtils.INSTANCE.getUserAgent();
        String firebaseToken = AppPreferences.INSTANCE.getFirebaseInstanceToken();
        String userId = AppPreferences.INSTANCE.getUserId(context);
        String authSignature = AppPreferences.INSTANCE.getAuthSignature(context);
        // The request carries the user agent, the Firebase instance token, and the user id and
        // signature that handleLoginUri has just saved.
        this.logInCall = service.getLogInData(userAgent, firebaseToken, userId, authSignature);
        Call<AuthModel> call = this.logInCall;
        if (call != null) {
            call.enqueue(new Callback<AuthModel>() {
                @Override
                public void onFailure(Call<AuthModel> call, Throwable t) {
                    // The user id is read before clearUserData, so the failure report still names
                    // the user whose login failed.
                    String userId = AppPreferences.INSTANCE.getUserId(context);
                    LoginViewModel.this.fetchRouteHost(userId);
                    AppPreferences.INSTANCE.clearUserData(context);
                    // Cancelling through cancelLogIn makes Retrofit deliver onFailure with a
                    // cancelled call; cleanup and reporting still run, but the error toast is
                    // suppressed.
                    if (!call.isCanceled()) {
                        UiUtils.INSTANCE.showDataErrorToast(context);
                    }
                }

                @Override
                public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                    if (response.isSuccessful()) {
                        AuthModel model = response.body();
                        String status;
                        if (model != null) {
                            status = model.getStatus();
                        } else {
                            status = null;
                        }

                        // A 2xx body whose status is "error" in any letter case is an
                        // application-level rejection; the server message is shown after the
                        // localized prefix and observers receive null.
                        if ("error".equalsIgnoreCase(status)) {
                            String message;
                            if (model != null) {
                                message = model.getMessage();
                            } else {
                                message = null;
                            }

                            if (message != null) {
                                String errorPrefix = null;
                                if (context != null) {
                                    Resources resources = context.getResources();
                                    if (resources != null) {
                                        errorPrefix = resources.getString(R.string.error_message);
                                    }
                                }

                                ToastHelper.showToast(context, errorPrefix + message, Toast.LENGTH_LONG);
                                LoginViewModel.this.getUserDataSource().setValue(null);
                            }
                        } else {
                            // Any other status, including a missing body or a null status, counts
                            // as success; the posted value is the body's user data, which may
                            // itself be null.
                            AppPreferences.INSTANCE.requestWidgetsToken(context);
                            MutableLiveData<UserData> userDataSource = LoginViewModel.this.getUserDataSource();
                            AuthModel successModel = response.body();
                            UserData userData;
                            if (successModel != null) {
                                userData = successModel.getUserData();
                            } else {
                                userData = null;
                            }

                            userDataSource.setValue(userData);
                            Bundle bundle = new Bundle();
                            bundle.putString("item_name", "torritra");
                            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                            analytics.logEvent("login", bundle);
                        }
                    } else {
                        // Non-2xx codes reuse the failure path: a 401, for example, becomes
                        // "Response failed with code 401!" and triggers the same cleanup and
                        // report.
                        onFailure(call, new Throwable("Response failed with code " + response.code() + "!"));
                    }

                }
            });
        }

    }

    public final void handleLoginUri(String loginData) {
        if (loginData != null && loginData.length() != 0) {
            Context context = this.contextRef.get();
            if (context != null) {
                if (UiUtils.INSTANCE.isNetworkAvailable(context)) {
                    URI uri = URI.create(loginData);
                    String query = uri.getQuery();
                    if (query != null && query.length() != 0) {
                        Map<String, String> params = TwitchManager.INSTANCE.parseFragment(query);
                        AppPreferences.INSTANCE.saveUserInfo(context, params);
                        this.logIn(context);
                        return;
                    }
                } else {
                    UiUtils.showNoInternetToastDelayed(context);
                }
            }
        }

        this.getUserDataSource().setValue(null);
    }

    /**
     * Fire-and-forget: an empty host, as when Firebase held no Route, sends nothing, and
     * CrashReportCallback discards the response.
     */
    public final void sendAuthFailReport(String host, String userId) {
        if (host == null || host.length() == 0) {
            return;
        }
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(host);
        GsonConverterFactory factory = GsonConverterFactory.create();
        builder.addConverterFactory(factory);
        Retrofit retrofit = builder.build();
        TorriTraApi service = retrofit.create(TorriTraApi.class);
        service.sendCrashReport("authfail", userId).enqueue(new CrashReportCallback());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // From here on handleLoginUri finds no context and only posts null.
        this.contextRef.clear();
    }

    // Looks up the report host in Firebase and sends the auth failure report there.
    public final void fetchRouteHost(final String userId) {
        // An empty user id skips the lookup. Otherwise the database root is read once and mapped
        // to Route, and a cancelled read sends no report.
        if (userId != null && userId.length() != 0) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference reference = database.getReference();
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Route route = dataSnapshot.getValue(Route.class);
                    String host;
                    if (route != null) {
                        host = route.getHost();
                    } else {
                        host = null;
                    }

                    LoginViewModel.this.sendAuthFailReport(host, userId);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

    }

    /**
     * isExecuted is true once logIn has enqueued the call, so only started calls are cancelled;
     * the field is cleared either way, so a second cancel does nothing.
     */
    public final void cancelLogIn() {
        Call<AuthModel> call = this.logInCall;
        if (call != null && call.isExecuted()) {
            call.cancel();
        }

        this.logInCall = null;
    }
}
