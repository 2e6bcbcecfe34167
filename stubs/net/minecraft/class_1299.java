// Stand-in for the game's entity type: an id and a factory.
package net.minecraft;

import java.util.function.Function;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1541> field_6063 = new class_1299<>("minecraft:tnt", class_1541::new);
    public static final class_1299<class_1308> ZOMBIE = new class_1299<>("minecraft:zombie", class_1308::new);
    /** Players join the server; they are not made from their type. */
    public static final class_1299<class_3222> PLAYER = new class_1299<>("minecraft:player", null);

    private final String id;
    private final Function<class_1299<T>, T> factory;

    private class_1299(String id, Function<class_1299<T>, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** Makes an entity of this type without adding it to the world. */
    public T method_5883(class_1937 world) {
        return factory.apply(this);
    }

    @Override
    public String toString() {
        return id;
    }
}
