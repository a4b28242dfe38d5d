/*
 * Builds the mod's two cheese blocks once, when the class loads; each supplier hands back that
 * same block instance on every get.
 */
package dev.ss05.halley.content;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

/** The mod's blocks, each made once. */
public final class HalleyContent {

    public static final Supplier<Block> MOON_CHEESE = made(new Block(0.8f, true, false, false));

    public static final Supplier<Block> HOLEY_MOON_CHEESE = made(new Block(0.5f, true, false, false));

    private HalleyContent() {}

    private static Supplier<Block> made(Block block) {
        return () -> block;
    }
}
