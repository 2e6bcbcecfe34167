// Stand-in for the game's item: its id.
package net.minecraft;

public class class_1792 {
    private final String id;

    public class_1792(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
