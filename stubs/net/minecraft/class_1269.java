// Stand-in for the game's action result; PASS lets the game go on with its own effect.
package net.minecraft;

public enum class_1269 {
    field_5811
}
