// Stand-in for the game's spawner block entity; it holds no data here.
package net.minecraft;

public class class_2636 extends class_2586 {
}
