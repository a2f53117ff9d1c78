/*
 * Callbacks reporting that a load succeeded, failed with a reason, or finished.
 */
package ru.torritra.torritra.callback;

public interface LoadCallback {

    void onLoaded();

    void onFailed(Exception exception, String reason);

    void onFinished();
}
