package dev.ss05.halley.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ss05.halley.MoonPlan;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MoonLandTest {

    static final int GROUND = 20;

    /** stone up to GROUND with grass on top, every chunk within 4 of the origin loaded */
    static ServerLevel flat() {
        BlockState[] column = new BlockState[GROUND + 1];
        // The column is stone everywhere, with grass at GROUND on top; there is no bedrock at the
        // bottom.
        Arrays.fill(column, Blocks.f_50069_.m_49966_());
        column[GROUND] = Blocks.f_50440_.m_49966_();
        // The build height runs from 0 to 63, and seed 42 reaches the plan through m_7328_.
        ServerLevel level = new ServerLevel(0, 64, 42L, column);
        // Chunks from −4 to 4 cover x and z from −64 to 79.
        for (int cx = -4; cx <= 4; cx++) {
            for (int cz = -4; cz <= 4; cz++) level.loadChunk(cx, cz);
        }
        return level;
    }

    static MoonPlan plan(ServerLevel level) {
        // MoonShowTest rebuilds this same plan to find the crest and the wall of the landing it
        // runs.
        return new MoonPlan(new Vec3(0.5, GROUND, 0.5), new MoonPlan.Params(8, 9, true), level.m_7328_());
    }

    @Test
    void rimColumnRisesInThreeJolts() {
        ServerLevel level = flat();
        MoonPlan plan = plan(level);
        // a column of the outer flank, clear of every crack, whose height does not split in thirds
        int x = Mth.m_14165_(plan.rimCrest);
        int z = 0;
        while (plan.rimHeight(x, z) % 3 == 0 || nearCrack(plan, x, z)) z++;
        int height = plan.rimHeight(x, z);
        // The column must be at least 4 high and lie on the inner half of the outer flank.
        assertTrue(height >= 4 && plan.fromMark(x + 0.5, z + 0.5) < (plan.rimCrest + plan.rimOuter) / 2);

        MoonLand land = new MoonLand(level, plan, 100);
        int[] steps = {2, 4, 5};
        int[] tops = {Math.round(height / 3f), Math.round(height * 2 / 3f), height};
        int t = 0;
        for (int jolt = 0; jolt < 3; jolt++) {
            while (plan.rimStep((x >> 4) * 16 + 8, (z >> 4) * 16 + 8, t) < steps[jolt]) t++;
            land.tick(t);
            // The heightmap gives one above the top block, so subtracting 1 yields the top itself.
            assertEquals(GROUND + tops[jolt], level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1);
        }
    }

    /**
     * True when the column lies within a crack's half width plus 3 blocks of any point sampled
     * every hundredth along any crack.
     */
    private static boolean nearCrack(MoonPlan plan, int x, int z) {
        for (int i = 0; i < plan.crackCount(); i++) {
            for (double along = 0; along <= 1; along += 0.01) {
                Vec3 at = plan.crackPoint(i, along);
                if (Math.hypot(x + 0.5 - at.f_82479_, z + 0.5 - at.f_82481_) < plan.crackHalfWidth(i, along) + 3) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void secondLumpBesideSparesAChest() {
        ServerLevel level = flat();
        MoonPlan plan = plan(level);
        // a doubled lump whose second half goes east within the chunk, both columns on flat ground
        int i = -1;
        int x;
        int z;
        do {
            Vec3 land = plan.debrisLanding(++i);
            x = Mth.m_14107_(land.f_82479_);
            z = Mth.m_14107_(land.f_82481_);
        } while (plan.hash(i, 13, 7) >= 0.35 || plan.hash(i, 17, 2) < 0.5 || (x & 15) == 15
                || plan.rimHeight(x, z) + plan.rimHeight(x + 1, z) > 0 || nearCrack(plan, x, z));
        // The chest stands one above the grass, on the east neighbour column.
        BlockPos beside = new BlockPos(x + 1, GROUND + 1, z);
        level.m_7731_(beside, Blocks.f_50087_.m_49966_(), 2);
        // Only end() runs, with no ticks at all.
        new MoonLand(level, plan, 100).end();
        assertEquals(Blocks.f_50087_.m_49966_(), level.m_8055_(beside));
    }

    @Test
    void groundPassesLeavesAndRefusesLogsFluidAndBlockEntities() {
        ServerLevel level = new ServerLevel(0, 16, 0L, Blocks.f_50069_.m_49966_(), Blocks.f_50087_.m_49966_(),
                Blocks.f_49999_.m_49966_(), Blocks.f_49990_.m_49966_(), Blocks.f_50050_.m_49966_());
        // groundAt returns 0, so it settles on the bottom block and takes none of the four blocks
        // above it as ground.
        assertEquals(0, MoonLand.groundAt(level, 3, -5));
        ServerLevel sea = new ServerLevel(0, 16, 0L, Blocks.f_49990_.m_49966_(), Blocks.f_50050_.m_49966_());
        // A column with no accepted block gives Integer.MIN_VALUE, the result MoonShow.begin
        // treats as no ground.
        assertEquals(Integer.MIN_VALUE, MoonLand.groundAt(sea, 3, -5));
    }

    @Test
    void paletteSplitsRollsByWeight() {
        // Weights 3 and 1 make upTo 0.75 and 1.0, so 0.74 picks the first block and 0.76 the
        // second.
        Palette palette = Palette.of(Blocks.f_50069_, 3, Blocks.f_50493_, 1);
        assertEquals(Blocks.f_50069_.m_49966_(), palette.pick(0.74));
        assertEquals(Blocks.f_50493_.m_49966_(), palette.pick(0.76));
    }

    @Test
    void zeroChunksPerTickStillStartsChunks() {
        ServerLevel level = flat();
        // Even with a budget of 0 at tick 0, the land must write some block.
        new MoonLand(level, plan(level), 0).tick(0);
        assertFalse(level.written().isEmpty());
    }
}
