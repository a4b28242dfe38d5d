package dev.ss05.halley.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A weighted choice of blocks. */
final class Palette {

    private final BlockState[] states;
    /** running share of the total weight up to and including each block */
    private final double[] upTo;

    private Palette(BlockState[] states, double[] upTo) {
        this.states = states;
        this.upTo = upTo;
    }

    /** @param blockWeightPairs block, weight, block, weight, ... */
    static Palette of(Object... blockWeightPairs) {
        int n = blockWeightPairs.length / 2;
        BlockState[] states = new BlockState[n];
        double[] upTo = new double[n];
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            states[i] = ((Block) blockWeightPairs[2 * i]).m_49966_();
            total += ((Number) blockWeightPairs[2 * i + 1]).doubleValue();
            upTo[i] = total;
        }
        for (int i = 0; i < n; i++) upTo[i] /= total;
        return new Palette(states, upTo);
    }

    /** the weighted choice for a roll in [0, 1) */
    BlockState pick(double roll) {
        for (int i = 0; i < states.length - 1; i++) {
            if (roll < upTo[i]) return states[i];
        }
        return states[states.length - 1];
    }
}
