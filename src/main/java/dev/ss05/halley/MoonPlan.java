package dev.ss05.halley;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The landing's geometry and timeline, fixed once per landing from the mark,
 * the params and a seed. Distances are horizontal, from the mark; time t
 * counts server ticks from touchdown.
 */
public final class MoonPlan {

    /**
     * @param moonRadius radius of the moon, in blocks
     * @param rimHeight full height of the rim; 0 or less raises nothing
     * @param carve whether debris settles around the rim
     */
    public record Params(double moonRadius, int rimHeight, boolean carve) {}

    /**
     * One crack: parent is -1 for a main crack, else the main crack a branch
     * leaves at fraction root of its length.
     */
    private record Crack(int parent, double root, Vec3 start, double angle, double length, double width,
            boolean vein) {}

    private static final double TURN = Math.PI * 2.0;

    /** ticks the rim takes to rise */
    private static final double RISE_TICKS = 60.0;

    /** ticks by which the rise comes later per block farther out than the inner rim */
    private static final double RISE_LAG = 0.5;

    /** blocks a crack tears per tick */
    private static final double TEAR_SPEED = 0.5;

    /** chance that a raised block inside the rim is scorched */
    private static final double SCORCH = 0.6;

    /** mark: x, z of the spot, y its ground */
    public final Vec3 target;
    public final Params params;
    /** edge of the floor the moon rests on */
    public final double floorInner;
    /** foot of the rim's inner wall */
    public final double rimInner;
    public final double rimCrest;
    /** where the rim's outer flank meets the land */
    public final double rimOuter;

    private final long seed;
    private final int plates;
    /** angle at which the first plate's sector starts */
    private final double plateTurn;
    private final List<Crack> cracks = new ArrayList<>();

    public MoonPlan(Vec3 target, Params params, long seed) {
        this.target = target;
        this.params = params;
        this.seed = seed;
        double r = params.moonRadius();
        floorInner = r;
        rimInner = floorInner + plateReach() * 1.2;
        rimCrest = r * 2.0;
        rimOuter = r * 3.0;
        plates = 4 + (int) (hash(0, 1, 0) * 3);
        plateTurn = hash(0, 2, 0) * TURN;

        // main cracks run outward from the foot of the rim, spread around it
        int mains = 3 + (int) (hash(0, 3, 0) * 3);
        for (int i = 0; i < mains; i++) {
            double angle = plateTurn + (i + 0.5 * hash(i, 4, 0)) * TURN / mains;
            Vec3 start = new Vec3(target.f_82479_ + Math.cos(angle) * rimInner, target.f_82480_,
                    target.f_82481_ + Math.sin(angle) * rimInner);
            cracks.add(new Crack(-1, 0.0, start, angle, r * (1.5 + hash(i, 5, 0)), Math.max(0.8, r * 0.15),
                    false));
        }
        // one or two branches leave each main crack part way along; some are only veins
        for (int i = 0; i < mains; i++) {
            Crack main = cracks.get(i);
            int branches = 1 + (int) (hash(i, 6, 0) * 2);
            for (int b = 0; b < branches; b++) {
                double root = 0.3 + 0.4 * hash(i, 7, b);
                double side = hash(i, 8, b) < 0.5 ? -1.0 : 1.0;
                cracks.add(new Crack(i, root, crackPoint(i, root), main.angle() + side * (0.45 + 0.4 * hash(i, 9, b)),
                        main.length() * (0.4 + 0.2 * hash(i, 10, b)), crackHalfWidth(i, root) * 0.7,
                        hash(i, 11, b) < 0.3));
            }
        }
    }

    /** how far out past floorInner the crust plates reach */
    public double plateReach() {
        return params.moonRadius() * 0.5;
    }

    /** horizontal distance from the mark */
    public double fromMark(double x, double z) {
        return Math.hypot(x - target.f_82479_, z - target.f_82481_);
    }

    /** seeded and deterministic, in [0, 1) */
    public double hash(int x, int y, int z) {
        long h = seed + x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return ((h ^ h >>> 31) >>> 11) * 0x1.0p-53;
    }

    /** full raised height of a column: the rim, or a crust plate nearer in */
    public int rimHeight(int x, int z) {
        int full = params.rimHeight();
        if (full <= 0) return 0;
        double d = fromMark(x + 0.5, z + 0.5);
        if (d >= rimInner && d < rimOuter) {
            // up the wall to the crest, then down the outer flank
            double share = d < rimCrest ? (d - rimInner) / (rimCrest - rimInner) : (rimOuter - d) / (rimOuter - rimCrest);
            return (int) Math.round(full * share * (0.85 + 0.3 * hash(x, 0, z)));
        }
        double out = d - floorInner;
        if (out < 0.0) return 0;
        // which plate's sector the column lies in, and how far across it
        double across = (Math.atan2(z + 0.5 - target.f_82481_, x + 0.5 - target.f_82479_) - plateTurn) / TURN * plates;
        int plate = Math.floorMod(Mth.m_14107_(across), plates);
        across -= Math.floor(across);
        // the gaps between plates stay flat
        if (across < 0.15 || across > 0.85) return 0;
        double reach = plateReach() * (0.85 + 0.3 * hash(plate, 41, 7));
        // the plate tilts up outward from its inner edge
        return out < reach ? (int) Math.round(out / reach * full * 0.5) : 0;
    }

    /** the floor a wall column at distance d sinks to: deepest at rimInner, its ground at rimCrest */
    public int floorY(double d, int ground) {
        int deep = Mth.m_14165_(params.moonRadius() * 0.5);
        return ground - (int) Math.round(deep * Mth.m_14008_((rimCrest - d) / (rimCrest - rimInner), 0.0, 1.0));
    }

    /** chance that a raised block is scorched: highest inside the rim, none from rimOuter on */
    public double scorch(double x, double z) {
        return SCORCH * Mth.m_14008_((rimOuter - fromMark(x, z)) / (rimOuter - rimInner), 0.0, 1.0);
    }

    /** 0 to 1 over the rise */
    public static double rise(double t) {
        return Mth.m_14008_(t / RISE_TICKS, 0.0, 1.0);
    }

    /** 0 to 5 steps of the rim risen at x, z by tick t; farther out rises a little later */
    public int rimStep(double x, double z, double t) {
        double risen = rise(t - Math.max(0.0, fromMark(x, z) - rimInner) * RISE_LAG);
        return risen >= 1.0 ? 5 : (int) (risen * 5);
    }

    public int crackCount() {
        return cracks.size();
    }

    public boolean crackIsBranch(int i) {
        return cracks.get(i).parent() >= 0;
    }

    /** veins are never cut */
    public boolean crackIsVein(int i) {
        return cracks.get(i).vein();
    }

    public double crackLength(int i) {
        return cracks.get(i).length();
    }

    /** the point at fraction along of crack i's length, bowed a little to one side */
    public Vec3 crackPoint(int i, double along) {
        Crack c = cracks.get(i);
        double run = along * c.length();
        double bow = (hash(i, 12, 0) - 0.5) * 0.2 * c.length() * Math.sin(along * Math.PI);
        double cos = Math.cos(c.angle());
        double sin = Math.sin(c.angle());
        return new Vec3(c.start().f_82479_ + cos * run - sin * bow, target.f_82480_,
                c.start().f_82481_ + sin * run + cos * bow);
    }

    /** half the crack's width, narrowing toward its end */
    public double crackHalfWidth(int i, double along) {
        return cracks.get(i).width() * (1.0 - 0.8 * along);
    }

    /** 0 to 1: how far crack i has torn by tick t */
    public double crackFront(int i, double t) {
        return Mth.m_14008_((t - tearStart(i)) * TEAR_SPEED / crackLength(i), 0.0, 1.0);
    }

    /** main cracks tear once the rise is over; a branch once its main crack's front passes its root */
    private double tearStart(int i) {
        Crack c = cracks.get(i);
        if (c.parent() < 0) return RISE_TICKS;
        return tearStart(c.parent()) + c.root() * crackLength(c.parent()) / TEAR_SPEED;
    }

    public int debrisCount() {
        return (int) Math.round(params.moonRadius() * 3.0);
    }

    /** where lump i comes down, scattered just outside the rim */
    public Vec3 debrisLanding(int i) {
        double angle = hash(i, 21, 0) * TURN;
        double d = rimOuter + hash(i, 22, 0) * (rimOuter - rimCrest) * 0.5;
        return new Vec3(target.f_82479_ + Math.cos(angle) * d, target.f_82480_, target.f_82481_ + Math.sin(angle) * d);
    }
}
