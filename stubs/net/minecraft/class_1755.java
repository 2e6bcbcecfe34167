// Stand-in for the game's bucket: it places its fluid block.
package net.minecraft;

public class class_1755 extends class_1792 {
    private final class_2248 fluid;

    public class_1755(String id, class_2248 fluid) {
        super(id);
        this.fluid = fluid;
    }

    public class_2248 fluid() {
        return fluid;
    }
}
