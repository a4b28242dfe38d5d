package dev.ss05.halley.compat;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Hands a batch of planned blocks to the level. */
public final class StarBridge {

    /** block update flag: send the change to clients */
    private static final int FLAGS = 2;

    private StarBridge() {}

    public static void paint(ServerLevel level, Map<BlockPos, BlockState> blocks) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            level.m_7731_(e.getKey(), e.getValue(), FLAGS);
        }
    }
}
