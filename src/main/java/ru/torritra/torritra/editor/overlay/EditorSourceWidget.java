/*
 * Widget overlay of type 0 whose id is the widget id as a string. buildWidgetUrl returns null for
 * a null or empty token. Otherwise it joins the configured endpoint with the URL template at index
 * widgetId and formats the result with the token, so widgetId has to be a valid index into that
 * array. The label comes from the stored language value and the widget id.
 */
package ru.torritra.torritra.editor.overlay;

import android.content.Context;

import androidx.annotation.Keep;

import ru.torritra.torritra.R;
import ru.torritra.torritra.editor.models.WidgetType;
import ru.torritra.torritra.utils.AppPreferences;

public final class EditorSourceWidget extends BaseWebViewOverlay {
    @Keep
    private final int widgetId;
    // Holds the language code given to the constructor; the field name is stored in the JSON.
    private final String title;

    public EditorSourceWidget(String language, int widgetId) {
        super(0, String.valueOf(widgetId));
        this.title = language;
        this.widgetId = widgetId;
    }

    public final String buildWidgetUrl(Context context, String token) {
        if (!(token == null || token.length() == 0)) {
            String widgetEndpoint = AppPreferences.INSTANCE.getWidgetEndpoint(context);
            // The token fills the format specifier in the joined string.
            return String.format(widgetEndpoint + WidgetType.instance.getUrlTemplates()[this.widgetId], token);
        }
        return null;
    }

    public final int getWidgetId() {
        return this.widgetId;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_editor_source_widget;
    }

    @Override
    public String getLabel() {
        return WidgetType.instance.getWidgetSuffix(this.title, this.widgetId);
    }
}
