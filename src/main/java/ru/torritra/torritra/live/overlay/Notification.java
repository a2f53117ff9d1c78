/*
 * Holds a notification's title, text and timestamp, compares them field by field and renders them
 * as an HTML line.
 */
package ru.torritra.torritra.live.overlay;

import java.util.Objects;

public final class Notification {
    private final String title;
    private final String text;
    private final long timestamp;

    public Notification(String title, String text, long timestamp) {
        this.title = title;
        this.text = text;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Notification) {
                Notification other = (Notification)obj;
                // Objects.equals treats two null titles or texts as equal.
                if (Objects.equals(this.title, other.title) && Objects.equals(this.text, other.text) && this.timestamp == other.timestamp) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int titleHash = Objects.hashCode(this.title);
        int textHash = Objects.hashCode(this.text);
        // The 64-bit timestamp is folded to 32 bits by XORing its high and low halves, then mixed
        // with both string hashes using the multiplier 31.
        return (titleHash * 31 + textHash) * 31 + (int)(this.timestamp ^ this.timestamp >>> 32);
    }

    // Without a title only the text is shown; otherwise the title is prefixed in bold HTML.
    @Override
    public String toString() {
        return (this.title == null || this.title.isEmpty()) ? String.valueOf(this.text) : "<b>" + this.title + "</b>: " + this.text;
    }
}
