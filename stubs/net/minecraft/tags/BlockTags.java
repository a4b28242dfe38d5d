// A plain stand-in for Minecraft's BlockTags, written from the mod's calls; not Minecraft's code.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {

    public static final TagKey<Block> f_13035_ = new TagKey<>("leaves");
    public static final TagKey<Block> f_13106_ = new TagKey<>("logs");
    public static final TagKey<Block> f_13090_ = new TagKey<>("planks");
    public static final TagKey<Block> f_13089_ = new TagKey<>("wool");

    private BlockTags() {}
}
