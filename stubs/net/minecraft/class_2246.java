// Stand-in for the game's blocks: those the mod names, and those the host's console lines use.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248("air", true, false, null);
    public static final class_2248 field_10340 = new class_2248("stone");
    public static final class_2248 field_10375 = new class_2248("tnt");
    public static final class_2248 field_10560 = piston("piston");
    public static final class_2248 field_10615 = piston("sticky_piston");
    /**
     * No short property here; the game's piston head also has short.
     */
    public static final class_2248 field_10379 = new class_2248("piston_head")
            .property(class_2741.field_12525, class_2350.UP).property(class_2741.field_12492, class_2764.field_12637);
    public static final class_2248 field_10282 = new class_2248("observer")
            .property(class_2741.field_12525, class_2350.NORTH).property(class_2741.POWERED, false);
    /**
     * No locked property here; the game's repeater also has locked.
     */
    public static final class_2248 field_10450 = new class_2248("repeater")
            .property(class_2741.field_12525, class_2350.NORTH).property(class_2741.DELAY, 1).property(class_2741.POWERED, false);
    public static final class_2248 field_10377 = new class_2248("comparator")
            .property(class_2741.field_12525, class_2350.NORTH).property(class_2741.MODE, "compare").property(class_2741.POWERED, false);
    public static final class_2248 DIRT = new class_2248("dirt");
    public static final class_2248 GRASS_BLOCK = new class_2248("grass_block");
    public static final class_2248 FARMLAND = new class_2248("farmland");
    public static final class_2248 DIRT_PATH = new class_2248("dirt_path");
    public static final class_2248 SHORT_GRASS = new class_2248("short_grass", true, false, null);
    public static final class_2248 WATER = new class_2248("water", true, true, null);
    public static final class_2248 OAK_SIGN = new class_2478("oak_sign");
    public static final class_2248 SPAWNER = new class_2248("spawner", false, false, class_2636::new);

    private static class_2248 piston(String path) {
        return new class_2248(path).property(class_2741.field_12525, class_2350.UP).property(class_2741.field_12552, false);
    }

    /** The block with that id (minecraft:stone), or null. */
    public static class_2248 byId(String id) {
        return class_2248.BY_ID.get(id);
    }
}
