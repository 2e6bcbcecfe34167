// Stand-in for the game's world; every world here is a server world.
package net.minecraft;

public abstract class class_1937 {
    public boolean method_8608() {
        return false;
    }
}
