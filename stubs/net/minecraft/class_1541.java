// Stand-in for the game's primed TNT: a fuse of 80 ticks unless set; nothing ticks it here.
package net.minecraft;

public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1299<?> type) {
        super(type);
    }

    public int method_6969() {
        return fuse;
    }

    public void method_6967(int fuse) {
        this.fuse = fuse;
    }
}
