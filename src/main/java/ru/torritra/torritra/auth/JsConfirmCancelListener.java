/*
 * Answers a pending JavaScript confirm() as cancelled when the dialog button this listener is
 * attached to is pressed; a null result is ignored.
 */
package ru.torritra.torritra.auth;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmCancelListener implements DialogInterface.OnClickListener {
    final JsResult result;

    JsConfirmCancelListener(JsResult result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(result!=null)
            result.cancel();
    }
}
