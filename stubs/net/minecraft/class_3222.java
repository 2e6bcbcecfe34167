// Stand-in for the game's server player: a player in one world of the server.
package net.minecraft;

public class class_3222 extends class_1657 {
    private class_3218 world;

    public class_3222(class_3218 world) {
        super(class_1299.PLAYER);
        this.world = world;
    }

    public class_3218 world() {
        return world;
    }

    /** Moves the player into that world at that position. */
    public void method_14251(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        method_5808(x, y, z, yaw, pitch);
    }
}
