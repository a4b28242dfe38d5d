package dev.ss05.halley.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ss05.halley.HalleyAddon;
import dev.ss05.halley.MoonPlan;
import dev.ss05.halley.content.HalleyContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MoonShowTest {

    private static final int GROUND = MoonLandTest.GROUND;

    @AfterEach
    void stopServer() {
        // Running landings and lingering lands are held statically, so stopping after each test
        // keeps one test's landing from ticking into the next.
        HalleyAddon.onServerStopping();
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) HalleyAddon.onServerTick();
    }

    private static int top(ServerLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
    }

    private static long count(ServerLevel level, Block block) {
        return level.written().values().stream().filter(state -> state.m_60713_(block)).count();
    }

    /**
     * A chunk counts as touched when any written block falls in it; x >> 4 floors, so x −1 lands
     * in chunk −1.
     */
    private static boolean touched(ServerLevel level, int cx, int cz) {
        return level.written().keySet().stream()
                .anyMatch(pos -> pos.m_123341_() >> 4 == cx && pos.m_123343_() >> 4 == cz);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void landingRaisesRimSinksWallCutsCracksAndDropsCheeseWhenCarving(boolean carve) {
        ServerLevel level = MoonLandTest.flat();
        MoonPlan.Params params = new MoonPlan.Params(8, 9, carve);
        MoonShow.begin(level, 0, 0, params, 10);
        // 600 ticks runs far past the 60-tick rise.
        ticks(600);

        // The plan comes out the same whatever carve is, because MoonPlan's geometry never reads
        // carve.
        MoonPlan plan = MoonLandTest.plan(level);
        int crest = Mth.m_14107_(plan.rimCrest);
        // The crest is floor(16) = 16 and the wall ceil(12.8) = 13, checked each way along both
        // axes.
        int wall = Mth.m_14165_(plan.rimInner);
        for (int[] dir : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            assertTrue(top(level, dir[0] * crest, dir[1] * crest) > GROUND);
            // At column 13 the distance is 13, so floorY gives 20 − round(4 × 0.9375) = 16, below
            // ground.
            assertTrue(top(level, dir[0] * wall, dir[1] * wall) < GROUND);
        }
        assertTrue(count(level, Blocks.f_49991_) > 0);
        long cheese = count(level, HalleyContent.MOON_CHEESE.get()) + count(level, HalleyContent.HOLEY_MOON_CHEESE.get());
        // Cheese must appear only when carve is on.
        assertEquals(carve, cheese > 0);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void chunkUnloadedDuringTheLandingIsFinishedOnceItLoadsUnlessTheServerStopped(boolean stopped) {
        ServerLevel level = MoonLandTest.flat();
        // Chunk 1, 0 covers x 16 to 31 and z 0 to 15, which holds the crest at x 16.
        level.unloadChunk(1, 0);
        MoonShow.begin(level, 0, 0, new MoonPlan.Params(8, 9, true), 10);
        ticks(600);
        // While the chunk is unloaded nothing is written in it, though chunk 0, 0 is changed.
        assertTrue(!touched(level, 1, 0) && touched(level, 0, 0));

        // Stopping drops the lingering lands, so nothing is left to finish the chunk once it
        // loads.
        if (stopped) HalleyAddon.onServerStopping();
        level.loadChunk(1, 0);
        ticks(20);
        assertEquals(!stopped, touched(level, 1, 0));
    }

    @Test
    void spotWithNoGroundLandsNothing() {
        ServerLevel level = MoonLandTest.flat();
        // Clearing y 0 to GROUND at 0, 0 writes GROUND + 1 = 21 blocks.
        for (int y = 0; y <= GROUND; y++) level.m_7731_(new BlockPos(0, y, 0), Blocks.f_50016_.m_49966_(), 2);
        MoonShow.begin(level, 0, 0, new MoonPlan.Params(8, 9, true), 10);
        ticks(100);
        // The count stays at 21, so begin wrote nothing.
        assertEquals(GROUND + 1, level.written().size());
    }
}
