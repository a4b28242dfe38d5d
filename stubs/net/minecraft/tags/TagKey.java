// A plain stand-in for Minecraft's TagKey, written from the mod's calls; not Minecraft's code.
package net.minecraft.tags;

public record TagKey<T>(String name) {}
