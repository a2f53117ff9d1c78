/*
 * Collects UI helpers: reading the system user agent, pulling the first http(s) URL out of text,
 * opening links, checking connectivity, and showing error and no-internet dialogs and toasts. The
 * dialog and toast helpers never show anything directly. They wrap the Activity or Context in a
 * Runnable task and post it through a new main-looper Handler, so they can be called from
 * background threads. The one-argument overloads pass NoOpClickListener, so the dialog button then
 * does nothing extra.
 */
package ru.torritra.torritra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiUtils {

    public static final UiUtils INSTANCE = new UiUtils();

    private UiUtils() {}

    /**
     * Null if the system property is not set.
     */
    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String extractUrl(String input) {
        String text = input;
        String pattern = "http(s?)://([\\w-]+\\.)+[\\w-]+(/[\\w- ./]*)";
        Pattern patternUrl = Pattern.compile(pattern);
        Matcher matcher = patternUrl.matcher(text);
        if (matcher.find()) {
            text = matcher.group(0);
        }
        return text;
    }

    public static void showErrorDialog(final Activity activity) {
        showErrorDialog(activity, NoOpClickListener.INSTANCE);
    }

    public static void showErrorDialog(final Activity activity, View.OnClickListener onClickListener) {
        // The activity and listener are held by the task until the main looper runs it.
        new Handler(Looper.getMainLooper()).post(new ErrorDialogTask(activity, onClickListener));
    }

    public static void showNoInternetToastDelayed(final Context context) {
        showNoInternetToastDelayed(context, 0L);
    }

    /**
     * A null context is ignored. The toast shows after millis milliseconds.
     */
    public static void showNoInternetToastDelayed(final Context context, long millis) {
        if (context != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new NoInternetToastTask(context), millis);
        }
    }

    /**
     * Does nothing for a null context or an empty link, and skips the launch when no activity can
     * handle the intent, which avoids ActivityNotFoundException. NEW_TASK lets a non-Activity
     * context start the browser.
     */
    public static void openLink(Context context, String link) {
        if (context != null && !(link == null || link.length() == 0)) {
            Uri uri = Uri.parse(link);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
            launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (launchBrowser.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(launchBrowser);
            }
        }
    }

    /**
     * On API 23 and above it checks the active network's capabilities for INTERNET; older versions
     * use NetworkInfo's connected-or-connecting state. A null context, no connectivity service or
     * no active network all give false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        boolean isOnline = false;
        if (context == null) return false;
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connMgr != null) {
                NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
                if (networkCapabilities != null) {
                    isOnline = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
            }
        }
        else if (connMgr != null) {
            @SuppressWarnings({"deprecation"})
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            isOnline = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        return isOnline;
    }

    public static void showNoInternetDialog(final Activity activity) {
        showNoInternetDialog(activity, NoOpClickListener.INSTANCE);
    }

    public static void showNoInternetDialog(final Activity activity, View.OnClickListener onClickListener) {
        new Handler(Looper.getMainLooper()).post(new NoInternetDialogTask(activity, onClickListener));
    }

    /** A no-connection dialog whose button runs the listener. */
    public static void showNoConnectionError(final Activity activity, View.OnClickListener onClickListener) {
        showNoInternetDialog(activity, onClickListener);
    }

    /** A load-error dialog whose button runs the listener. */
    public static void showLoadError(final Activity activity, View.OnClickListener onClickListener) {
        showErrorDialog(activity, onClickListener);
    }

    public static void showDataErrorToast(final Context context) {
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new DataErrorToastTask(context));
        }
    }

    /**
     * Plain case-sensitive substring test: "<a href" gives true, but "<A HREF" gives false.
     */
    public static boolean containsLink(String text) {
        if (text == null || text.length() == 0) return false;
        String pattern = "<a href";
        return text.contains(pattern);
    }
}
