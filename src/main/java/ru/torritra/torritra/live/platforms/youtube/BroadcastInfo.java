/*
 * Holds a YouTube broadcast's title and id for display, either given directly or read from an
 * attached LiveBroadcast. Values passed to the constructor take precedence; the broadcast is
 * consulted only for a field that is still null.
 */
package ru.torritra.torritra.live.platforms.youtube;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;

public final class BroadcastInfo {
    private LiveBroadcast broadcast;
    private String title;
    private String broadcastId;

    public BroadcastInfo() {
    }

    public BroadcastInfo(String title, String broadcastId) {
        this.title = title;
        this.broadcastId = broadcastId;
    }

    public void setBroadcast(LiveBroadcast broadcast) {
        this.broadcast = broadcast;
    }

    public String getTitle() {
        // Falls back to the snippet title only when no title was given; a missing broadcast or
        // snippet yields null.
        if (this.title == null && this.broadcast != null) {
            LiveBroadcastSnippet snippet = this.broadcast.getSnippet();
            if (snippet != null) {
                return snippet.getTitle();
            }
        }
        return this.title;
    }

    public String getBroadcastId() {
        if (this.broadcastId == null && this.broadcast != null) {
            return this.broadcast.getId();
        }
        return this.broadcastId;
    }

    @Override
    public String toString() {
        String title = getTitle();
        // A null title is shown as "Not titled", so toString never returns null.
        if (title == null) {
            return "Not titled";
        }
        return title;
    }
}
