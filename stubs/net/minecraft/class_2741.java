// Stand-in for the game's block state properties.
package net.minecraft;

import java.util.List;

public final class class_2741 {
    public static final class_2769<class_2350> field_12525 = new class_2769<>("facing", List.of(class_2350.values()));
    public static final class_2769<Boolean> field_12552 = new class_2769<>("extended", List.of(false, true));
    public static final class_2769<class_2764> field_12492 = new class_2769<>("type", List.of(class_2764.values()));
    public static final class_2769<Boolean> POWERED = new class_2769<>("powered", List.of(false, true));
    public static final class_2769<Integer> DELAY = new class_2769<>("delay", List.of(1, 2, 3, 4));
    /**
     * Strings here; the game's comparator mode property holds enum values.
     */
    public static final class_2769<String> MODE = new class_2769<>("mode", List.of("compare", "subtract"));
}
