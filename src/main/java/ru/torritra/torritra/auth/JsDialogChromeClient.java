/*
 * Replaces the WebView's JavaScript confirm() prompt with an AlertDialog that shows the page
 * message under a fixed title. OK confirms the JsResult through JsConfirmOkListener, while Cancel
 * and dismissal both cancel it.
 */
package ru.torritra.torritra.auth;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import ru.torritra.torritra.R;

public final class JsDialogChromeClient  extends WebChromeClient {

    JsDialogChromeClient() {
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if(view!=null){
            Context context = view.getContext();
            if(context!=null){
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builder.setTitle(R.string.title_js_dialog);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.msg_ok, new JsConfirmOkListener(result));
                builder.setNegativeButton(R.string.cancel, new JsConfirmCancelListener(result));
                // Dismissing with Back or a touch outside the dialog also cancels, so the page's
                // confirm() call still gets an answer.
                builder.setOnCancelListener(dialog -> result.cancel());
                builder.create().show();
            }
        }
        // Returning true tells the WebView that this client handles the prompt, so the WebView
        // shows no dialog of its own.
        return true;
    }
}
