// Stand-in for the game's block: its id, properties, replaceable or liquid, and the block entity it carries.
package net.minecraft;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

public class class_2248 {
    static final Map<String, class_2248> BY_ID = new HashMap<>();

    private final String id;
    final boolean replaceable;
    final boolean liquid;
    private final Supplier<class_2586> blockEntity;
    private final SortedMap<class_2769<?>, Object> defaults = new TreeMap<>(Comparator.comparing(class_2769::name));
    /** Equal property values give the same state instance. */
    private final Map<Map<class_2769<?>, Object>, class_2680> states = new HashMap<>();

    public class_2248(String path) {
        this(path, false, false, null);
    }

    public class_2248(String path, boolean replaceable, boolean liquid, Supplier<class_2586> blockEntity) {
        this.id = "minecraft:" + path;
        this.replaceable = replaceable;
        this.liquid = liquid;
        this.blockEntity = blockEntity;
        BY_ID.put(id, this);
    }

    <T> class_2248 property(class_2769<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        return this;
    }

    public class_2680 method_9564() {
        return state(defaults);
    }

    class_2680 state(SortedMap<class_2769<?>, Object> values) {
        return states.computeIfAbsent(values, v -> new class_2680(this, values));
    }

    /** A new block entity for a cell that now holds this block, or null. */
    public class_2586 newBlockEntity() {
        return blockEntity == null ? null : blockEntity.get();
    }

    @Override
    public String toString() {
        return id;
    }
}
