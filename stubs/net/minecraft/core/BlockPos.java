// A plain stand-in for Minecraft's BlockPos, written from the mod's calls; not Minecraft's code.
package net.minecraft.core;

/** A block position; equal to any other position, mutable or not, with the same coordinates. */
public class BlockPos {

    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    /** the position below */
    public BlockPos m_7495_() {
        return new BlockPos(x, y - 1, z);
    }

    /** the position above */
    public BlockPos m_7494_() {
        return new BlockPos(x, y + 1, z);
    }

    /** the position east, x + 1 */
    public BlockPos m_122029_() {
        return new BlockPos(x + 1, y, z);
    }

    /** an immutable copy */
    public BlockPos m_7949_() {
        return new BlockPos(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_142448_(int y) {
            this.y = y;
            return this;
        }
    }
}
