// Stand-in for the game's command source: the player who runs a command, or none, and its server.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_3222 player;
    private final MinecraftServer server;

    public class_2168(class_3222 player, MinecraftServer server) {
        this.player = player;
        this.server = server;
    }

    public class_3222 method_44023() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** Sends the text to the source; the host prints it. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        server.out().println(feedback.get());
    }
}
