/*
 * Maps font-picker positions to bundled asset font paths and lists their display names in the same
 * order.
 */
package ru.torritra.torritra.utils;

import java.util.Arrays;
import java.util.List;

public final class FontCatalog {

    public static final FontCatalog INSTANCE = new FontCatalog();

    private FontCatalog() {}

    public static String fontPath(int position) {
        switch (position) {
            case 1: return "fonts/Lobster/Lobster-Regular.ttf";
            case 2: return "fonts/Rubik_Mono_One/RubikMonoOne-Regular.ttf";
            case 3: return "fonts/Russo_One/RussoOne-Regular.ttf";
            case 4: return "fonts/Yanone_Kaffeesatz/YanoneKaffeesatz-Regular.ttf";
            // Position 0 ("Roboto") and any unknown position give a null path.
            default: return null;
        }
    }

    public static List<String> fontNames() {
        // Index i of this list names the font that fontPath(i) returns, so the two must change
        // together.
        return Arrays.asList("Roboto", "Lobster", "Rubik", "Russo", "Yanone Kaffeesatz");
    }

}
