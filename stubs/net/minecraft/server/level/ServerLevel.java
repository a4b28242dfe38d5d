// A plain stand-in for Minecraft's ServerLevel, written from the mod's calls; not Minecraft's code.
// Every column starts as the same given column of blocks, air above it; written blocks are kept in
// a map and heightmaps are read off the blocks. Chunks start unloaded and are loaded and unloaded
// by the stand-in's own calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerLevel {

    private final int bottom;
    private final int height;
    private final long seed;
    private final BlockState[] column;
    private final Map<BlockPos, BlockState> written = new HashMap<>();
    private final LongOpenHashSet loaded = new LongOpenHashSet();
    /** no block at or below the bottom lies above this */
    private int highest;

    /** @param column the blocks every column starts with, from the bottom up */
    public ServerLevel(int bottom, int height, long seed, BlockState... column) {
        this.bottom = bottom;
        this.height = height;
        this.seed = seed;
        this.column = column.clone();
        this.highest = bottom + column.length - 1;
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = written.get(pos);
        if (state != null) return state;
        int k = pos.m_123342_() - bottom;
        return k >= 0 && k < column.length ? column[k] : Blocks.f_50016_.m_49966_();
    }

    /** setBlock; false outside the build height */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int y = pos.m_123342_();
        if (y < bottom || y >= bottom + height) return false;
        written.put(pos.m_7949_(), state);
        highest = Math.max(highest, y);
        return true;
    }

    /** one above the top block that the heightmap type matches, or the bottom */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = highest; y >= bottom; y--) {
            BlockState state = m_8055_(at.m_122178_(x, y, z));
            if ((state.m_60838_(this, at) || !state.m_60819_().m_76178_())
                    && !(type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && state.m_204336_(BlockTags.f_13035_))) {
                return y + 1;
            }
        }
        return bottom;
    }

    /** min build height */
    public int m_141937_() {
        return bottom;
    }

    /** whether the chunk is loaded */
    public boolean m_7232_(int cx, int cz) {
        return loaded.contains(ChunkPos.m_45589_(cx, cz));
    }

    /** the seed */
    public long m_7328_() {
        return seed;
    }

    public void loadChunk(int cx, int cz) {
        loaded.add(ChunkPos.m_45589_(cx, cz));
    }

    public void unloadChunk(int cx, int cz) {
        loaded.remove(ChunkPos.m_45589_(cx, cz));
    }

    /** every block written so far, by position */
    public Map<BlockPos, BlockState> written() {
        return Collections.unmodifiableMap(written);
    }
}
