// Stand-in for the game's player: the stack in its hand.
package net.minecraft;

public class class_1657 extends class_1297 {
    private class_1799 held;

    public class_1657(class_1299<?> type) {
        super(type);
    }

    public class_1799 method_5998(class_1268 hand) {
        return held;
    }

    public void hold(class_1799 stack) {
        held = stack;
    }
}
