// Stand-in for the game's shovel.
package net.minecraft;

public class class_1821 extends class_1792 {
    public class_1821(String id) {
        super(id);
    }
}
