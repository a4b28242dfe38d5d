// A plain stand-in for Minecraft's Blocks, written from the mod's calls; not Minecraft's code.
// Only the blocks the mod names and those the example and tests build worlds with.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public final class Blocks {

    public static final Block f_50016_ = new Block(0.0f, false, false, false); // air
    public static final Block f_50069_ = new Block(1.5f, true, false, false); // stone
    public static final Block f_50652_ = new Block(2.0f, true, false, false); // cobblestone
    public static final Block f_50493_ = new Block(0.5f, true, false, false); // dirt
    public static final Block f_50440_ = new Block(0.6f, true, false, false); // grass block
    public static final Block f_50546_ = new Block(0.5f, true, false, false); // coarse dirt
    public static final Block f_152549_ = new Block(0.5f, true, false, false); // rooted dirt
    public static final Block f_49994_ = new Block(0.6f, true, false, false); // gravel
    public static final Block f_50334_ = new Block(1.5f, true, false, false); // andesite
    public static final Block f_152496_ = new Block(1.5f, true, false, false); // tuff
    public static final Block f_152551_ = new Block(3.5f, true, false, false); // cobbled deepslate
    public static final Block f_50730_ = new Block(1.5f, true, false, false); // blackstone
    public static final Block f_50137_ = new Block(1.25f, true, false, false); // basalt
    public static final Block f_152597_ = new Block(1.25f, true, false, false); // smooth basalt
    public static final Block f_50450_ = new Block(0.5f, true, false, false); // magma block
    public static final Block f_50127_ = new Block(0.2f, true, false, false); // snow block
    public static final Block f_49991_ = new Block(100.0f, false, true, false); // lava
    public static final Block f_49990_ = new Block(100.0f, false, true, false); // water
    public static final Block f_50752_ = new Block(-1.0f, true, false, false); // bedrock
    public static final Block f_49999_ = new Block(2.0f, true, false, false, BlockTags.f_13106_); // oak log
    public static final Block f_50050_ = new Block(0.2f, true, false, false, BlockTags.f_13035_); // oak leaves
    public static final Block f_50087_ = new Block(2.5f, true, false, true); // chest

    private Blocks() {}
}
