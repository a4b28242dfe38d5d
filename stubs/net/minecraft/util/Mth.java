// A plain stand-in for Minecraft's Mth, written from the mod's calls; not Minecraft's code.
package net.minecraft.util;

public final class Mth {

    private Mth() {}

    /** floor to int */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceiling to int */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** clamp of value into [min, max] */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
