// Stand-in for the game's block item: it places its block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) {
        super(block.toString());
        this.block = block;
    }

    public class_2248 block() {
        return block;
    }
}
