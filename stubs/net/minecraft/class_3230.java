// Stand-in for the game's chunk ticket type.
package net.minecraft;

public record class_3230<T>(String name) {
    public static final class_3230<class_1923> field_14031 = new class_3230<>("forced");
}
