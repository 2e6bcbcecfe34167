// Stand-in for the game's piston type: the head of a normal or of a sticky piston.
package net.minecraft;

public enum class_2764 {
    field_12637("normal"), field_12634("sticky");

    private final String name;

    class_2764(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
