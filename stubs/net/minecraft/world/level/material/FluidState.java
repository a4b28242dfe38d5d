// A plain stand-in for Minecraft's FluidState, written from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.material;

public final class FluidState {

    private final boolean empty;

    public FluidState(boolean empty) {
        this.empty = empty;
    }

    public boolean m_76178_() {
        return empty;
    }
}
