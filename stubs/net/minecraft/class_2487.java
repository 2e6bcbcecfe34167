// Stand-in for the game's compound tag: named values, equal when its values are.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.getOrDefault(key, "");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 nbt && nbt.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
