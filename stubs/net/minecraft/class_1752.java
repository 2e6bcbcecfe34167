// Stand-in for the game's bone meal.
package net.minecraft;

public class class_1752 extends class_1792 {
    public class_1752(String id) {
        super(id);
    }
}
