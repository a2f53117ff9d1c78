/*
 * Dialog button handler that confirms the JavaScript dialog's JsResult, so a waiting confirm()
 * gets true; with a null result the click does nothing.
 */
package ru.torritra.torritra.account;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmListener implements DialogInterface.OnClickListener {
    JsConfirmListener(JsResult result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (result != null)
            result.confirm();
    }

    final JsResult result;
}
