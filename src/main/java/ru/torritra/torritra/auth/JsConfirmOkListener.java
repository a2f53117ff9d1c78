/*
 * Answers a pending JavaScript confirm() as accepted when the dialog button this listener is
 * attached to is pressed; a null result is ignored.
 */
package ru.torritra.torritra.auth;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmOkListener implements DialogInterface.OnClickListener {
    final JsResult result;

    JsConfirmOkListener(JsResult result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(result!=null)
            result.confirm();
    }
}
