// Stand-in for the game's block state: a block with one value per property, interned per block.
package net.minecraft;

import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;

public final class class_2680 {
    private final class_2248 block;
    private final SortedMap<class_2769<?>, Object> values;

    class_2680(class_2248 block, SortedMap<class_2769<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_11654(class_2769<T> property) {
        if (!method_28498(property)) throw new IllegalArgumentException(block + " has no " + property.name());
        return (T) values.get(property);
    }

    /**
     * Any value is stored here, even one outside the property's allowed values; the game throws in
     * that case.
     */
    public <T> class_2680 method_11657(class_2769<T> property, T value) {
        if (!method_28498(property)) throw new IllegalArgumentException(block + " has no " + property.name());
        SortedMap<class_2769<?>, Object> changed = new TreeMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    public boolean method_51176() {
        return block.liquid;
    }

    public boolean method_45474() {
        return block.replaceable;
    }

    /** Reads the text form, as toString writes it: minecraft:piston[extended=true,facing=up]. */
    public static class_2680 parse(String text) {
        String[] parts = text.split("[\\[\\]]");
        class_2248 block = class_2246.byId(parts[0]);
        if (block == null) throw new IllegalArgumentException("Unknown block " + parts[0]);
        class_2680 state = block.method_9564();
        if (parts.length > 1) {
            for (String pair : parts[1].split(",")) {
                String[] nameValue = pair.split("=");
                state = state.with(nameValue[0], nameValue[1]);
            }
        }
        return state;
    }

    private class_2680 with(String name, String value) {
        for (class_2769<?> property : values.keySet()) {
            if (property.name().equals(name)) return with(property, value);
        }
        throw new IllegalArgumentException(block + " has no " + name);
    }

    private <T> class_2680 with(class_2769<T> property, String value) {
        return method_11657(property, property.parse(value));
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        // The game prints the block as Block{minecraft:piston} before the brackets; this prints
        // only the id, which parse reads back.
        StringJoiner joiner = new StringJoiner(",", block + "[", "]");
        values.forEach((property, value) -> joiner.add(property.name() + "=" + class_2769.text(value)));
        return joiner.toString();
    }
}
