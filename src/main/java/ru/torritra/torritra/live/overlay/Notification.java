package ru.torritra.torritra.live.overlay;

import java.util.Objects;

/**
 * Immutable value. Equality and hash use title, text and timestamp, so the same text at another
 * time is a different notification.
 */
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
        String title = this.title;
        int textHash = 0;
        int titleHash;
        if (title != null) {
            titleHash = title.hashCode();
        } else {
            titleHash = 0;
        }

        int partial = titleHash * 31;
        String text = this.text;
        if (text != null) {
            textHash = text.hashCode();
        }

        int combined = (partial + textHash) * 31;
        long timestamp = this.timestamp;
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, the same as
        // Long.hashCode.
        return combined + (int)(timestamp ^ timestamp >>> 32);
    }

    // Without a title only the text is shown; otherwise the title is prefixed in bold HTML.
    @Override
    public String toString() {
        CharSequence title = this.title;
        // A null text appears as the string "null" in both forms.
        return (title == null || title.length() == 0) ?  String.valueOf(this.text) : "<b>" + this.title + "</b>: " + this.text;
    }
}
