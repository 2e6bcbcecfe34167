// Stand-in for the game's sign block: it carries a sign block entity.
package net.minecraft;

public class class_2478 extends class_2248 {
    public class_2478(String path) {
        super(path, false, false, class_2625::new);
    }
}
