/*
 * Checks MoonPlan's geometry and timing for a mark at 0.5, 20, 0.5 with radius 8 and seed 7, where
 * floorInner is 8, plateReach 4, rimInner 8 + 4 × 1.2 = 12.8, rimCrest 16 and rimOuter 24.
 */
package dev.ss05.halley;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MoonPlanTest {

    private static MoonPlan plan(int rimHeight) {
        return new MoonPlan(new Vec3(0.5, 20, 0.5), new MoonPlan.Params(8, rimHeight, true), 7L);
    }

    @Test
    void rimStandsBetweenItsFeetWithPlatesNearerInAndNothingWithoutARimHeight() {
        MoonPlan plan = plan(9);
        int plateUp = 0;
        int plateFlat = 0;
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                int h = plan.rimHeight(x, z);
                double d = plan.fromMark(x + 0.5, z + 0.5);
                // A rim height of 0 must leave every column in the 61 by 61 square flat.
                assertEquals(0, plan(0).rimHeight(x, z));
                if (d < plan.floorInner || d >= plan.rimOuter) assertEquals(0, h);
                if (Math.abs(d - plan.rimCrest) < 0.5) assertTrue(h >= 7 && h <= 11);
                // This band runs from 9 to 11.2 blocks out; since the gaps between plate sectors
                // stay flat, both counts should end up above zero.
                if (d > plan.floorInner + 1 && d < plan.floorInner + plan.plateReach() * 0.8) {
                    if (h > 0) plateUp++;
                    else plateFlat++;
                }
            }
        }
        assertTrue(plateUp > 0 && plateFlat > 0);
    }

    @Test
    void fartherRimRisesLaterAndBranchesTearWhenTheirMainCrackPassesTheirRoot() {
        MoonPlan plan = plan(9);
        int crestUp = 0;
        while (plan.rimStep(plan.rimCrest + 0.5, 0.5, crestUp) < 5) crestUp++;
        assertTrue(plan.rimStep(plan.rimOuter + 0.5, 0.5, crestUp) < 5);

        int branches = 0;
        for (int b = 0; b < plan.crackCount(); b++) {
            if (!plan.crackIsBranch(b)) continue;
            branches++;
            int t = 0;
            while (plan.crackFront(b, t) == 0.0) t++;
            // A branch starts at its main crack's point at root, so a main front within one block
            // of it shows the main crack has just passed.
            Vec3 root = plan.crackPoint(b, 0.0);
            boolean passed = false;
            for (int m = 0; m < plan.crackCount(); m++) {
                if (plan.crackIsBranch(m)) continue;
                Vec3 front = plan.crackPoint(m, plan.crackFront(m, t));
                passed |= Math.hypot(front.f_82479_ - root.f_82479_, front.f_82481_ - root.f_82481_) < 1.0;
            }
            assertTrue(passed);
        }
        assertTrue(branches > 0);
    }
}
