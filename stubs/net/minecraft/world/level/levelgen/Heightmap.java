// A plain stand-in for Minecraft's Heightmap, written from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen;

public final class Heightmap {

    private Heightmap() {}

    public enum Types {
        /** the first block from the top that is solid or holds fluid */
        MOTION_BLOCKING,
        /** the same, with leaves passed through */
        MOTION_BLOCKING_NO_LEAVES
    }
}
