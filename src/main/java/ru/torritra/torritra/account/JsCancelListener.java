/*
 * Dialog button handler that cancels the JavaScript dialog's JsResult, so a waiting confirm() gets
 * false; with a null result the click does nothing.
 */
package ru.torritra.torritra.account;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsCancelListener implements DialogInterface.OnClickListener {
    JsCancelListener(JsResult result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (result != null)
            result.cancel();
    }

    final JsResult result;
}
