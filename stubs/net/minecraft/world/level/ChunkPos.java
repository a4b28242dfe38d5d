// A plain stand-in for Minecraft's ChunkPos, written from the mod's calls; not Minecraft's code.
package net.minecraft.world.level;

public class ChunkPos {

    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** packs x into the low 32 bits and z into the high 32 bits */
    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** least block x */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** greatest block x */
    public int m_45608_() {
        return (f_45578_ << 4) + 15;
    }

    /** least block z */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    /** greatest block z */
    public int m_45609_() {
        return (f_45579_ << 4) + 15;
    }
}
