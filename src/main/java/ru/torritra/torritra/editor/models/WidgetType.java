/*
 * Singleton lookup for six widget types with ids 0 to 5. It maps each id to an icon, a localized
 * title, a locale-dependent suffix and a URL template, and the template array follows the same id
 * order. Callers get the ids from getTypeIds and pass them to the other methods.
 */
package ru.torritra.torritra.editor.models;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import ru.torritra.torritra.R;

public final class WidgetType {
    public static final WidgetType instance = new WidgetType();

    /**
     * Indexed by type id; each %s is a format placeholder.
     */
    private static final String[] urlTemplates = new String[]{
            "alert-box/widget/%s",
            "widgets/page/%s?widget_id=",
            "donation/alerts/event/widget/%s",
            "followers/widget/%s",
            "widgets/boss/%s",
            "widgets/jar/%s",
    };

    private WidgetType() {
    }

    /**
     * Any id outside 0 to 5 falls back to the icon for type 0.
     */
    public final int getIconRes(int id) {
        switch (id) {
            case 0:
                return R.drawable.ic_torritra_widget_alertbox;
            case 1:
                return R.drawable.ic_torritra_widget_goal;
            case 2:
                return R.drawable.ic_torritra_widget_events;
            case 3:
                return R.drawable.ic_torritra_widget_follower;
            case 4:
                return R.drawable.ic_torritra_widget_boss;
            case 5:
                return R.drawable.ic_torritra_widget_jar;
        }
        return R.drawable.ic_torritra_widget_alertbox;
    }

    /**
     * With a null context, ids 0 to 5 return early without any resource lookup. With a context,
     * each id reads its string resource, and an unknown id returns the initial value of value.
     */
    public final String getTitle(Context context, int id) {
        if (context == null)
            switch (id) {
                case 0: {
                    return "";
                }
                case 1: {
                    return "";
                }
                case 2: {
                    return "";
                }
                case 3: {
                    return "";
                }
                case 4: {
                    return "";
                }
                case 5: {
                    return "";
                }
            }
        String value = "";
        switch (id) {
            case 0: {
                value = context.getResources().getString(R.string.widgets_torritra_alertbox);
                break;
            }
            case 1: {
                value =   context.getResources().getString(R.string.widgets_torritra_donation_goal);
                break;
            }
            case 2: {
                value =   context.getResources().getString(R.string.widgets_torritra_event_list);
                break;
            }
            case 3: {
                value =   context.getResources().getString(R.string.widgets_torritra_stream_followers);
                break;
            }
            case 4: {
                value =   context.getResources().getString(R.string.widgets_torritra_stream_boss);
                break;
            }
            case 5: {
                value =   context.getResources().getString(R.string.widgets_torritra_jar);
                break;
            }
        }

        return value;
    }

    /**
     * Chooses between two per-id tables depending on whether locale appears in the list;
     * List.contains uses equals, so a null locale does not match. An id outside 0 to 5 keeps the
     * initial suffix.
     */
    public final String getWidgetSuffix(String locale, int id) {
        boolean listed = Arrays.asList("", "", "", "kk", "", "", "").contains(locale);
        String suffix = "";
        if (listed) {
            switch (id) {
                case 0:
                    suffix = "";
                    break;
                case 1:
                    suffix = "";
                    break;
                case 2:
                    suffix = "";
                    break;
                case 3:
                    suffix = "";
                    break;
                case 4:
                    suffix = "";
                    break;
                case 5:
                    suffix = "";
                    break;
            }
            return suffix;
        }
        switch (id) {
            case 0:
                suffix = "";
                break;
            case 1:
                suffix = "";
                break;
            case 2:
                suffix = "";
                break;
            case 3:
                suffix = "";
                break;
            case 4:
                suffix = "";
                break;
            case 5:
                suffix = "";
                break;
        }
        return suffix;
    }

    /**
     * Returns the shared array itself, so writes to its elements change the templates for every
     * caller.
     */
    public final String[] getUrlTemplates() {
        return urlTemplates;
    }

    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throw
     * UnsupportedOperationException.
     */
    public final List<Integer> getTypeIds() {
        return Arrays.asList(0, 1, 2, 3, 4, 5);
    }
}
