// Stand-in for the game's command registry access; handed to command registration for its shape only.
package net.minecraft;

public class class_7157 {
}
