// A plain stand-in for Minecraft's BlockState, written from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {

    private final Block block;
    private final FluidState fluid;

    public BlockState(Block block) {
        this.block = block;
        this.fluid = new FluidState(!block.fluid);
    }

    /** is air */
    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    /** the fluid it holds */
    public FluidState m_60819_() {
        return fluid;
    }

    /** destroy speed, -1 where it cannot be broken */
    public float m_60800_(ServerLevel level, BlockPos pos) {
        return block.destroySpeed;
    }

    /** is of the block */
    public boolean m_60713_(Block block) {
        return this.block == block;
    }

    /** is in the tag */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags.contains(tag);
    }

    /** has a block entity */
    public boolean m_155947_() {
        return block.blockEntity;
    }

    /** has a full collision box */
    public boolean m_60838_(ServerLevel level, BlockPos pos) {
        return block.solid;
    }

    /** can occlude */
    public boolean m_60815_() {
        return block.solid;
    }
}
