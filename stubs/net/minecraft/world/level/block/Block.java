// A plain stand-in for Minecraft's Block, written from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** A block with one state and the few properties the mod asks of it. */
public class Block {

    /** -1 for a block that cannot be broken */
    public final float destroySpeed;
    /** a full block that stops motion and hides what is behind it */
    public final boolean solid;
    public final boolean fluid;
    public final boolean blockEntity;
    public final List<TagKey<Block>> tags;
    private final BlockState state = new BlockState(this);

    @SafeVarargs
    public Block(float destroySpeed, boolean solid, boolean fluid, boolean blockEntity, TagKey<Block>... tags) {
        this.destroySpeed = destroySpeed;
        this.solid = solid;
        this.fluid = fluid;
        this.blockEntity = blockEntity;
        this.tags = List.of(tags);
    }

    public BlockState m_49966_() {
        return state;
    }
}
