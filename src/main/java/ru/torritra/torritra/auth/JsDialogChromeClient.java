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
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                localBuilder.setTitle(R.string.title_js_dialog);
                localBuilder.setMessage(message);
                localBuilder.setPositiveButton(R.string.msg_ok, new JsConfirmOkListener(message,  result));
                localBuilder.setNegativeButton(R.string.cancel, new JsConfirmCancelListener(message,  result));
                localBuilder.setOnCancelListener(dialog -> result.cancel());
                localBuilder.create().show();
            }
        }
        return true;
    }
}
