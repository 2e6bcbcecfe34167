// Stand-in for the game's block state property: a name and its allowed values.
package net.minecraft;

import java.util.List;
import java.util.Locale;

public record class_2769<T>(String name, List<T> values) {
    /** A value as the text form of a state writes it: true, 2, up, sticky, compare. */
    public static String text(Object value) {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    public T parse(String text) {
        for (T value : values) {
            if (text(value).equals(text)) return value;
        }
        throw new IllegalArgumentException("Bad value " + text + " for " + name);
    }
}
