// Stand-in for the game's block entity: data copied out to and read in from a compound.
package net.minecraft;

public abstract class class_2586 {
    /** A copy of this block entity's data. */
    public class_2487 method_38244() {
        return new class_2487();
    }

    public void method_11014(class_2487 nbt) {
    }

    /** Marks it changed; nothing is saved here. */
    public void method_5431() {
    }
}
