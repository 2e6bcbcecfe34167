// Stand-in for the game's sign block entity: its text.
package net.minecraft;

/**
 * One string here, where the game's sign holds front and back text.
 */
public class class_2625 extends class_2586 {
    private String text = "";

    public String text() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        nbt.putString("text", text);
        return nbt;
    }

    @Override
    public void method_11014(class_2487 nbt) {
        text = nbt.getString("text");
    }
}
