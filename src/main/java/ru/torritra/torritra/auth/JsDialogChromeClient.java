package ru.torritra.torritra.auth;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.d_2;

import ru.torritra.torritra.R;

public final class JsDialogChromeClient  extends WebChromeClient {

    JsDialogChromeClient() {
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if(view!=null){
            Context context = view.getContext();
            if(context!=null){
                d_2.a localBuilder = new d_2.a(context, R.style.AlertDialogTheme);
                localBuilder.b(R.string.title_js_dialog);
                localBuilder.a(message);
                localBuilder.c(R.string.msg_ok, new JsConfirmOkListener(message,  result));
                localBuilder.a(R.string.cancel, new JsConfirmCancelListener(message,  result));
                localBuilder.a().show();
            }
        }
        return true;
    }
}
