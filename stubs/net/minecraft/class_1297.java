// Stand-in for the game's entity: its type, position, rotation and command tags.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_1297 {
    private final class_1299<?> type;
    private final Set<String> tags = new LinkedHashSet<>();
    private double x, y, z;
    private float yaw, pitch;

    /**
     * Takes no world, unlike the game's entity constructor.
     */
    public class_1297(class_1299<?> type) {
        this.type = type;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_1923 method_31476() {
        return new class_1923(method_24515().x() >> 4, method_24515().z() >> 4);
    }

    public Set<String> method_5752() {
        return tags;
    }

    public boolean method_5780(String tag) {
        // No cap here; the game refuses new tags once an entity has 1024.
        return tags.add(tag);
    }
}
