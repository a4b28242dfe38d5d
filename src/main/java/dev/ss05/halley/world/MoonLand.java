package dev.ss05.halley.world;

import dev.ss05.halley.HalleyAddon;
import dev.ss05.halley.MoonPlan;
import dev.ss05.halley.compat.StarBridge;
import dev.ss05.halley.content.HalleyContent;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Shapes the land around the moon's landing: the rim rising in jolts, the
 * cracks tearing open and the debris settling. Work is split per chunk and
 * done in order of nearness to the target under a per-tick budget; whatever
 * is still unloaded when the show ends is kept on a lingering list and
 * finished as its chunks load.
 */
final class MoonLand {

    /**
     * A point on crack number crack, at fraction along of its length, from 0 to 1.
     */
    private record Sample(int crack, double along) {}

    /** Per-chunk work state. */
    private static final class Chunk {
        final ChunkPos pos;
        boolean rim;
        /**
         * columns, heights, base, placed and strata are parallel arrays; cut is parallel to
         * samples.
         */
        int[] columns = new int[0];
        int[] heights = new int[0];
        final List<Sample> samples = new ArrayList<>();
        final List<Integer> debris = new ArrayList<>();
        int[] base;
        int[] placed;
        BlockState[][] strata;
        boolean[] cut;
        boolean started;
        boolean done;
        int jolts;
        /**
         * Starts far in the past so the first check of t - paintedAt exceeds PAINT_EVERY and
         * cracks get a cutting pass on the chunk's first turn.
         */
        double paintedAt = -1E09;

        Chunk(ChunkPos pos) {
            this.pos = pos;
        }
    }

    /** Scorched surface blocks. */
    private static final Palette SCORCHED = Palette.of(
            Blocks.f_50730_, 30, Blocks.f_50137_, 24, Blocks.f_50450_, 18,
            Blocks.f_152551_, 14, Blocks.f_50546_, 14);

    /** Fill for rim layers that have no recorded stratum. */
    private static final Palette FILL = Palette.of(
            Blocks.f_50069_, 40, Blocks.f_50652_, 20, Blocks.f_152496_, 15,
            Blocks.f_50334_, 15, Blocks.f_49994_, 10);

    /** Floor block of the columns inside the rim wall. */
    private static final Palette WALL_FLOOR = Palette.of(
            Blocks.f_50546_, 30, Blocks.f_49994_, 20, Blocks.f_152496_, 12,
            Blocks.f_50493_, 18, Blocks.f_50652_, 10, Blocks.f_50730_, 10);

    /** Shoulders and floors of the cracks. */
    private static final Palette CRACK_WALL = Palette.of(
            Blocks.f_50730_, 45, Blocks.f_50137_, 35, Blocks.f_152597_, 20);

    /** loose lumps of crust among the debris */
    private static final Palette CRUST_LUMP = Palette.of(
            Blocks.f_50730_, 35, Blocks.f_50137_, 25, Blocks.f_152551_, 25,
            Blocks.f_50450_, 15);

    /** budgets while finishing a land from the lingering list */
    private static final int LOOK_PER_TICK = 48;
    private static final int WORK_PER_TICK = 2;

    /** number of steps the rim rises in */
    private static final int JOLTS = 3;

    /** how long a chunk may go unpainted before its cracks are cut again without a new jolt */
    private static final int PAINT_EVERY = 6;

    /** the cap on chunks painted in a tick is never below this */
    private static final int MIN_PAINT_CAP = 12;

    /** incomplete lands, ticked after the show ends until their chunks load */
    private static final List<MoonLand> LINGERING = new ArrayList<>();

    private final ServerLevel level;
    private final MoonPlan plan;
    private final int chunksPerTick;
    private final Long2ObjectOpenHashMap<Chunk> chunks = new Long2ObjectOpenHashMap<>();
    private final List<Chunk> ordered = new ArrayList<>();
    private final LongArrayList waiting = new LongArrayList();
    private int look;
    private boolean ended;
    private int writes;
    private long writeNanos;
    private long worstNanos;
    private boolean logged;

    MoonLand(ServerLevel level, MoonPlan plan, int chunksPerTick) {
        this.level = level;
        this.plan = plan;
        // At least one start per tick, so a zero or negative setting cannot stall the land.
        this.chunksPerTick = Math.max(1, chunksPerTick);
        layRim();
        layCracks();
        layDebris();
        ordered.addAll(chunks.values());
        // Sorted once; the set of chunks does not change after construction.
        ordered.sort(Comparator.comparingDouble(c -> nearest(c.pos.f_45578_, c.pos.f_45579_)));
    }

    private Chunk chunk(int cx, int cz) {
        // Keyed by packed chunk coordinates, so overlapping reaches of rim, cracks and debris
        // share one Chunk.
        return chunks.computeIfAbsent(ChunkPos.m_45589_(cx, cz), key -> new Chunk(new ChunkPos(cx, cz)));
    }

    private void layRim() {
        MoonPlan p = plan;
        // margins (in blocks) around the rim band and, when the rim stands, the flank slabs
        double outer = p.rimOuter + 1.0;
        double slabsOut = p.floorInner + p.plateReach() * 1.15 + 1.0;
        double slabsIn = p.floorInner - 1.0;

        // The arithmetic shift floors the division by 16, so block -1 lands in chunk -1.
        int cx0 = Mth.m_14107_(p.target.f_82479_ - outer) >> 4;
        int cx1 = Mth.m_14107_(p.target.f_82479_ + outer) >> 4;
        int cz0 = Mth.m_14107_(p.target.f_82481_ - outer) >> 4;
        int cz1 = Mth.m_14107_(p.target.f_82481_ + outer) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                double near = nearest(cx, cz);
                double far = farthest(cx, cz);
                // A chunk qualifies when its distance span from near to far overlaps the rim band;
                // without a standing rim the band ends one block past the crest.
                boolean rim = far >= p.rimInner - 1.0
                        && near <= (p.params.rimHeight() > 0 ? outer : p.rimCrest + 1.0);
                boolean slabs = p.params.rimHeight() > 0
                        && far >= slabsIn && near <= slabsOut;
                if (rim || slabs) chunk(cx, cz).rim = true;
            }
        }
    }

    /**
     * The columns of a rim chunk that either rise or lie in the wall between
     * the inner rim and its crest, with their rim heights.
     */
    private void layColumns(Chunk c) {
        // Chunks outside the rim keep empty column arrays, so raise reports them up at once.
        if (!c.rim) return;
        MoonPlan p = plan;
        int[] cols = new int[256];
        int[] heights = new int[256];
        int n = 0;
        for (int i = 0; i < 256; i++) {
            // Index i packs the column as x = i & 15, z = i >> 4; i 37 is x 5, z 2.
            int x = (c.pos.f_45578_ << 4) + (i & 15);
            int z = (c.pos.f_45579_ << 4) + (i >> 4);
            int h = p.rimHeight(x, z);
            double d = p.fromMark(x + 0.5, z + 0.5);
            // Wall columns are kept even at zero rim height so survey can sink them to the floor.
            if (h > 0 || (d >= p.rimInner && d < p.rimCrest)) {
                cols[n] = i;
                heights[n] = h;
                n++;
            }
        }
        c.columns = Arrays.copyOf(cols, n);
        c.heights = Arrays.copyOf(heights, n);
    }

    /**
     * Registers every crack sample in each chunk its cut can reach. Veins and
     * samples narrower than the cut threshold are skipped.
     */
    private void layCracks() {
        MoonPlan p = plan;
        for (int i = 0; i < p.crackCount(); i++) {
            if (p.crackIsVein(i)) continue;
            // Samples lie about 0.6 blocks apart along the crack; a 30-block crack gets step 0.02.
            // Lengths below 1 count as 1.
            double step = 0.6 / Math.max(1.0, p.crackLength(i));
            for (double along = 0.0; along <= 1.0; along += step) {
                Vec3 at = p.crackPoint(i, along);
                double half = p.crackHalfWidth(i, along);
                if (half < 0.35) continue;
                // The same reach as the shoulder in cutAt, so every chunk a cross-section can
                // touch holds the sample.
                double reach = half + 1.5;
                int cx0 = Mth.m_14107_(at.f_82479_ - reach) >> 4;
                int cx1 = Mth.m_14107_(at.f_82479_ + reach) >> 4;
                int cz0 = Mth.m_14107_(at.f_82481_ - reach) >> 4;
                int cz1 = Mth.m_14107_(at.f_82481_ + reach) >> 4;
                // One Sample is shared by these chunks; each chunk tracks its own cut flag by
                // index.
                Sample sample = new Sample(i, along);
                for (int cx = cx0; cx <= cx1; cx++) {
                    for (int cz = cz0; cz <= cz1; cz++) {
                        chunk(cx, cz).samples.add(sample);
                    }
                }
            }
        }
    }

    /** Files each debris landing under the chunk it falls in, when carving is enabled. */
    private void layDebris() {
        if (!plan.params.carve()) return;
        for (int i = 0; i < plan.debrisCount(); i++) {
            Vec3 land = plan.debrisLanding(i);
            chunk(Mth.m_14107_(land.f_82479_) >> 4, Mth.m_14107_(land.f_82481_) >> 4)
                    .debris.add(i);
        }
    }

    private double nearest(int cx, int cz) {
        // Clamping the target into the chunk square gives its nearest point; the distance is 0
        // when the target lies inside.
        double nx = Mth.m_14008_(plan.target.f_82479_, cx * 16.0, cx * 16.0 + 16);
        double nz = Mth.m_14008_(plan.target.f_82481_, cz * 16.0, cz * 16.0 + 16);
        return Math.hypot(nx - plan.target.f_82479_, nz - plan.target.f_82481_);
    }

    private double farthest(int cx, int cz) {
        // Per axis the farther of the two edges; together they give the farthest corner.
        double fx = Math.max(Math.abs(cx * 16.0 - plan.target.f_82479_),
                Math.abs(cx * 16.0 + 16 - plan.target.f_82479_));
        double fz = Math.max(Math.abs(cz * 16.0 - plan.target.f_82481_),
                Math.abs(cz * 16.0 + 16 - plan.target.f_82481_));
        return Math.hypot(fx, fz);
    }

    /** One game tick of the land. */
    void tick(double t) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        boolean debrisTime = MoonPlan.rise(t) >= 1.0;

        // chunks are worked nearest first; new chunks are started within the
        // per-tick budget and the number of painted chunks is capped
        int starts = 0;
        int paints = 0;
        int cap = Math.max(MIN_PAINT_CAP, chunksPerTick);
        for (Chunk c : ordered) {
            if (paints >= cap) break;
            // Unloaded chunks are neither started nor counted; they wait for later ticks or for
            // end().
            if (c.done || !loaded(c.pos)) continue;
            int before = out.size();
            if (!c.started) {
                // Continue rather than break, so chunks already started further out are still
                // worked after the start budget is spent.
                if (starts >= chunksPerTick) continue;
                start(c, out);
                starts++;
            }
            int jolts = joltsAt(c, t);
            boolean jolt = jolts > c.jolts;
            if (jolt) c.jolts = jolts;

            boolean rimUp = raise(c, c.jolts >= JOLTS ? Double.MAX_VALUE : c.jolts, out);
            boolean cracked = false;
            // Cracks wait until this chunk's rim is fully up; chunks with no rim columns crack at
            // once.
            if (rimUp || c.columns.length == 0) {
                // cracks are cut on a new jolt or once the chunk has gone unpainted
                // for long enough; otherwise only check whether any are left
                cracked = !jolt && !(t - c.paintedAt >= PAINT_EVERY)
                        ? cracksLeft(c) == 0
                        : cutCracks(c, t, out);
            }
            // debris settles once the rise is complete
            if (rimUp && cracked && debrisTime) {
                debris(c, out);
                // Once done, the chunk is skipped by tick, end and the lingering tick.
                c.done = true;
            }
            // Only chunks that produced writes count against the cap and reset paintedAt, so a
            // chunk waiting on crack fronts gets a cutting pass again once PAINT_EVERY has passed.
            if (out.size() > before) {
                c.paintedAt = t;
                paints++;
            }
        }
        paint(out);
    }

    /** whether every loaded chunk of the land is complete */
    boolean loadedDone() {
        for (Chunk c : chunks.values()) {
            if (!c.done && loaded(c.pos)) return false;
        }
        return true;
    }

    /** complete what is loaded now, list the rest for the lingering tick */
    void end() {
        // A second call does nothing, so this land joins LINGERING at most once.
        if (ended) return;
        ended = true;
        Map<BlockPos, BlockState> out = new HashMap<>();
        waiting.clear();
        for (Chunk c : chunks.values()) {
            if (c.done) continue;
            if (loaded(c.pos)) complete(c, out);
            else waiting.add(c.pos.m_45588_());
        }
        paint(out);
        if (!waiting.isEmpty()) LINGERING.add(this);
    }

    private void complete(Chunk c, Map<BlockPos, BlockState> out) {
        // Completion ignores jolts, crack fronts and debris timing: Double.MAX_VALUE forces full
        // rim height and every crack.
        if (!c.started) start(c, out);
        raise(c, Double.MAX_VALUE, out);
        cutCracks(c, Double.MAX_VALUE, out);
        debris(c, out);
        c.done = true;
    }

    static void tickLingering() {
        Iterator<MoonLand> it = LINGERING.iterator();
        while (it.hasNext()) if (it.next().lingerTick()) it.remove();
    }

    static void clearLingering() {
        LINGERING.clear();
    }

    /** @return true once every chunk of this land is complete */
    private boolean lingerTick() {
        Map<BlockPos, BlockState> out = new HashMap<>();
        int worked = 0;
        // At most LOOK_PER_TICK entries are inspected and at most max(WORK_PER_TICK, chunksPerTick
        // / 2) completed per tick; with chunksPerTick 10 that is 5.
        for (int i = 0; i < LOOK_PER_TICK && !waiting.isEmpty() && worked < Math.max(WORK_PER_TICK, chunksPerTick / 2); i++) {
            // The cursor wraps, so unloaded entries are passed over round-robin instead of
            // blocking the ones behind them.
            if (look >= waiting.size()) look = 0;
            long key = waiting.getLong(look);
            Chunk c = chunks.get(key);
            if (c == null || c.done) {
                // The swap-remove moves the last entry into this slot, so look stays put and that
                // entry is examined next; advancing here would skip it.
                remove(look);
            } else if (loaded(c.pos)) {
                complete(c, out);
                remove(look);
                worked++;
            } else {
                look++;
            }
        }
        paint(out);
        return waiting.isEmpty();
    }

    /**
     * Constant-time swap-remove; the order of waiting is not kept.
     */
    private void remove(int index) {
        int last = waiting.size() - 1;
        waiting.set(index, waiting.getLong(last));
        waiting.removeLong(last);
    }

    private boolean loaded(ChunkPos pos) {
        return level.m_7232_(pos.f_45578_, pos.f_45579_);
    }

    /**
     * Lays out the chunk's rim columns and surveys each one, recording its base
     * and strata so later jolts rebuild from a fixed picture.
     */
    private void start(Chunk c, Map<BlockPos, BlockState> out) {
        c.started = true;
        layColumns(c);
        int n = c.columns.length;
        c.base = new int[n];
        c.placed = new int[n];
        c.strata = new BlockState[n][];
        c.cut = new boolean[c.samples.size()];
        for (int i = 0; i < n; i++) {
            int x = (c.pos.f_45578_ << 4) + (c.columns[i] & 15);
            int z = (c.pos.f_45579_ << 4) + (c.columns[i] >> 4);
            // A groundless column is marked as already at full height, so raise never lifts it and
            // its base and strata are never read.
            if (!survey(c, i, x, z, out)) c.placed[i] = c.heights[i]; // no ground: leave it be
        }
    }

    /** @return false if the column has no ground and should be left alone */
    private boolean survey(Chunk c, int i, int x, int z, Map<BlockPos, BlockState> out) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int ground = groundAt(level, x, z);
        if (ground == Integer.MIN_VALUE) return false;
        double d = plan.fromMark(x + 0.5, z + 0.5);
        boolean wall = d >= plan.rimInner && d < plan.rimCrest;

        int bottom = level.m_141937_() + 1;
        // wall columns sink to the planned floor, never below the world's bottom
        int base = wall ? Math.max(bottom, Math.min(ground, plan.floorY(d, ground))) : ground;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Clears from above the base up to the higher of surface and ground; outside the wall,
        // blocks holding fluid stay, and blocks that cannot be broken always stay.
        for (int y = base + 1; y <= Math.max(top, ground); y++) {
            BlockState was = level.m_8055_(at.m_122178_(x, y, z));
            // `at` walks the column but the stored key must not - inserting the
            // mutable itself would file every write under the final cursor
            if (!was.m_60795_() && (wall || was.m_60819_().m_76178_())
                    && was.m_60800_(level, at) >= 0.0f) {
                out.put(at.m_7949_(), Blocks.f_50016_.m_49966_());
            }
        }

        int height = c.heights[i];
        // strata[k] is the block k below the base; as layer k sits k below the raised top, the
        // column repeats the ground's order with its surface on top.
        BlockState[] strata = new BlockState[height + 1];
        for (int k = 0; k <= height; k++) {
            BlockState was = level.m_8055_(at.m_122178_(x, base - k, z));
            // Non-ground or unbreakable blocks are recorded as null and later filled from FILL.
            strata[k] = isGround(level, was) && was.m_60800_(level, at) >= 0.0f ? was : null;
        }
        if (wall) {
            strata[0] = WALL_FLOOR.pick(plan.hash(z * 5 - 1, base, x * 3 + 7));
            // When the base is clamped to the world's bottom the floor block is only recorded, not
            // written.
            if (base > bottom) {
                out.put(new BlockPos(x, base, z), strata[0]);
            }
        } else if (strata[0] != null && strata[0].m_60713_(Blocks.f_50127_)) {
            strata[0] = Blocks.f_50493_.m_49966_();
        }

        c.base[i] = base;
        c.strata[i] = strata;
        return true;
    }

    /** rim steps at the chunk centre, scaled to jolts */
    private int joltsAt(Chunk c, double t) {
        // Sampled at the chunk centre, so all columns of a chunk rise on the same jolts.
        int steps = plan.rimStep(c.pos.f_45578_ * 16 + 8, c.pos.f_45579_ * 16 + 8, t);
        // Five rim steps map onto three jolts by integer division: steps 0 and 1 give 0, 2 and 3
        // give 1, 4 gives 2, and 5 or more give all 3.
        return steps >= 5 ? JOLTS : steps * JOLTS / 5;
    }

    /** @return true once every column is at its full rim */
    private boolean raise(Chunk c, double jolts, Map<BlockPos, BlockState> out) {
        boolean all = true;
        for (int i = 0; i < c.columns.length; i++) {
            int height = c.heights[i];
            if (c.placed[i] >= height) continue;
            int x = (c.pos.f_45578_ << 4) + (c.columns[i] & 15);
            int z = (c.pos.f_45579_ << 4) + (c.columns[i] >> 4);
            // Rounded share of the full height: height 10 gives 3 after one jolt and 7 after two.
            // Once jolts reach JOLTS, including Double.MAX_VALUE, the full height is used.
            int want = jolts >= JOLTS ? height : (int) Math.round(height * jolts / JOLTS);
            // Columns only ever grow; a smaller want writes nothing.
            if (want > c.placed[i]) lift(c, i, x, z, want, out);
            all &= c.placed[i] >= height;
        }
        return all;
    }

    private void lift(Chunk c, int i, int x, int z, int want, Map<BlockPos, BlockState> out) {
        int base = c.base[i];
        int placed = c.placed[i];
        int height = c.heights[i];
        // the former top is no longer the surface: give it the layer it now stands for
        if (placed > 0) {
            out.put(new BlockPos(x, base + placed, z),
                    material(c, i, x, z, height - placed, base + placed));
        }
        // Layers are counted down from the column's final top, so block base+j gets stratum
        // height-j; with height 6, placed 2 and want 4, base+3 gets stratum 3 and base+4 the
        // surface until the next jolt.
        for (int j = placed + 1; j < want; j++) {
            out.put(new BlockPos(x, base + j, z), material(c, i, x, z, height - j, base + j));
        }
        // The current top always takes stratum 0, so a partly raised column shows its surface
        // block; the next lift rewrites it as a deeper layer.
        out.put(new BlockPos(x, base + want, z), material(c, i, x, z, 0, base + want));
        c.placed[i] = want;
    }

    /**
     * The block for layer {@code k} of a raised column: sometimes scorched,
     * otherwise the recorded stratum, or fill where none was recorded.
     */
    private BlockState material(Chunk c, int i, int x, int z, int k, int y) {
        double scorch = plan.scorch(x + 0.5, z + 0.5);
        // The surface layer is scorched at the full scorch rate, deeper layers at three quarters
        // of it.
        if (plan.hash(x, y * 3 + 131, z) < scorch * (k == 0 ? 1.0 : 0.75)) {
            return SCORCHED.pick(plan.hash(x, y, z));
        }
        BlockState[] strata = c.strata[i];
        BlockState layer = k >= 0 && k < strata.length ? strata[k] : null;
        if (layer == null) {
            return FILL.pick(plan.hash(z, y, x));
        }
        if (k == 0 && layer.m_60713_(Blocks.f_50440_) && plan.hash(x, 137, z) < 0.25) {
            return plan.hash(z, 139, x) < 0.6 ? Blocks.f_50546_.m_49966_() : Blocks.f_152549_.m_49966_();
        }
        return layer;
    }

    /** number of samples not yet cut */
    private int cracksLeft(Chunk c) {
        int left = 0;
        for (int s = 0; s < c.samples.size(); s++) {
            if (!c.cut[s]) left++;
        }
        return left;
    }

    /** @return true once every sample is cut */
    private boolean cutCracks(Chunk c, double t, Map<BlockPos, BlockState> out) {
        boolean all = true;
        for (int s = 0; s < c.samples.size(); s++) {
            if (c.cut[s]) continue;
            Sample sample = c.samples.get(s);
            // Double.MAX_VALUE completes every crack regardless of its front
            double front = t == Double.MAX_VALUE ? 1.0 : plan.crackFront(sample.crack(), t);
            if (sample.along() > front) all = false;
            else {
                cutAt(c, sample, out);
                c.cut[s] = true;
            }
        }
        return all;
    }

    /**
     * One cross-section of a crack, limited to this chunk: a trench dug down
     * from the surface, deepest at the centre and shallower toward the crack's
     * end, with a shoulder of rubble just outside its width.
     */
    private void cutAt(Chunk c, Sample sample, Map<BlockPos, BlockState> out) {
        MoonPlan p = plan;
        int i = sample.crack();
        double along = sample.along();
        Vec3 centre = p.crackPoint(i, along);
        double half = p.crackHalfWidth(i, along);
        // Scaled from the moon radius, shallower for branches than for main cracks, and never
        // under 3.
        int maxDepth = Math.max(3, Mth.m_14165_(p.params.moonRadius() * (p.crackIsBranch(i) ? 0.11 : 0.18)));
        int reach = Mth.m_14165_(half + 1.5);

        int cx = Mth.m_14107_(centre.f_82479_);
        int cz = Mth.m_14107_(centre.f_82481_);
        int x0 = Math.max(cx - reach, c.pos.m_45604_());
        int x1 = Math.min(cx + reach, c.pos.m_45608_());
        int z0 = Math.max(cz - reach, c.pos.m_45605_());
        int z1 = Math.min(cz + reach, c.pos.m_45609_());
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                double d = Math.hypot(x + 0.5 - centre.f_82479_, z + 0.5 - centre.f_82481_);
                if (d > half + 1.5) continue;

                // The top follows this tick's planned writes, so overlapping samples deepen a
                // column instead of digging the same blocks again.
                int top = topAt(x, z, out);
                if (top < level.m_141937_()) continue;
                if (d > half) {
                    // the shelf around the mouth
                    put(out, new BlockPos(x, top, z), CRACK_WALL.pick(p.hash(x, top, z)));
                    if (d < half + 1.0 && p.hash(x, 7, z) < 0.3) {
                        put(out, new BlockPos(x, top + 1, z), CRACK_WALL.pick(p.hash(z, top, x)));
                    }
                } else {
                    // Parabolic profile: k is 1 at the centre, 0.75 at half the width and 0 at the
                    // edge.
                    double k = 1.0 - (d / half) * (d / half);
                    // the trench shallows toward where the split runs out
                    int depth = Math.max(1,
                            (int) Math.round(maxDepth * (1.0 - along * 0.7) * k + p.hash(x, 3, z) * 1.5));
                    int floor = top - depth;
                    for (int y = floor + 1; y <= top; y++) {
                        put(out, new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
                    }
                    double roll = p.hash(x, floor, z);
                    // Only trenches at least 3 deep can take the first floor choice.
                    BlockState bottom = depth >= 3 && roll < 0.4 ? Blocks.f_49991_.m_49966_()
                            : roll < 0.8 ? Blocks.f_50450_.m_49966_()
                            : CRACK_WALL.pick(p.hash(z, floor, x));
                    put(out, new BlockPos(x, floor, z), bottom);
                }
            }
        }
    }

    /**
     * Top of the effective column: the world surface (ignoring leaves), lowered
     * through air already planned in {@code out} and raised through planned
     * solid blocks stacked above it.
     */
    private int topAt(int x, int z, Map<BlockPos, BlockState> out) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int min = level.m_141937_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, top, z);
        BlockState planned = out.get(at);
        while (top >= min && planned != null && planned.m_60795_()) {
            planned = out.get(at.m_142448_(--top));
        }
        // After dropping through planned air, climb through planned solid blocks stacked above the
        // found top.
        at.m_142448_(top + 1);
        while ((planned = out.get(at)) != null && !planned.m_60795_()) {
            top++;
            at.m_142448_(top + 1);
        }
        return top;
    }

    /**
     * Writes over a planned solid block, never over planned air, and otherwise
     * only where the world block holds no fluid, has no block entity and can be
     * broken.
     */
    private void put(Map<BlockPos, BlockState> out, BlockPos at, BlockState state) {
        BlockState planned = out.get(at);
        // Planned air is kept, so the shoulder of one sample never refills another sample's
        // trench.
        if (planned != null && !planned.m_60795_()) out.put(at, state);
        else if (planned != null) {
            return;
        }
        else {
            BlockState was = level.m_8055_(at);
            if (!was.m_60819_().m_76178_() || was.m_155947_()
                    || was.m_60800_(level, at) < 0.0f) return;
            out.put(at, state);
        }
    }

    /** Places the debris lumps that land in this chunk: cheese or crust, sometimes doubled. */
    private void debris(Chunk c, Map<BlockPos, BlockState> out) {
        if (c.debris.isEmpty()) return;
        BlockState cheese = HalleyContent.MOON_CHEESE.get().m_49966_();
        BlockState holey = HalleyContent.HOLEY_MOON_CHEESE.get().m_49966_();
        for (int i : c.debris) {
            Vec3 land = plan.debrisLanding(i);
            int x = Mth.m_14107_(land.f_82479_);
            int z = Mth.m_14107_(land.f_82481_);
            // planned blocks take precedence over the world surface
            int y = topAt(x, z, out) + 1;
            BlockPos top = new BlockPos(x, y, z);
            // A planned block below takes precedence over the world's.
            BlockState below = out.getOrDefault(top.m_7495_(), level.m_8055_(top.m_7495_()));
            // skip landings on fluid, on the excluded tag, or on unsupported ground
            if (!below.m_60819_().m_76178_() || below.m_204336_(BlockTags.f_13035_)
                    || !below.m_60838_(level, top.m_7495_())) continue;
            // the spot itself must be free in the world
            if (!level.m_8055_(top).m_60795_()) continue;
            // 60% of lumps are cheese, a fifth of those holey; the rest are crust.
            BlockState lump = plan.hash(i, 5, 3) < 0.6
                    ? (plan.hash(i, 19, 4) < 0.2 ? holey : cheese)
                    : CRUST_LUMP.pick(plan.hash(i, 9, 1));
            out.put(top, lump);
            // some landings get a second lump above or beside, kept within this chunk
            if (plan.hash(i, 13, 7) < 0.35) {
                BlockPos second = plan.hash(i, 17, 2) < 0.5 ? top.m_7494_() : top.m_122029_();
                if ((second.m_123341_() >> 4) == c.pos.f_45578_) put(out, second, lump);
            }
        }
    }

    private void paint(Map<BlockPos, BlockState> out) {
        if (!out.isEmpty()) {
            long start = System.nanoTime();
            StarBridge.paint(level, out);
            long took = System.nanoTime() - start;
            // Distinct chunks touched by this batch, summed over all batches.
            writes += countChunks(out);
            writeNanos += took;
            worstNanos = Math.max(worstNanos, took);
        }
        // The summary is logged once, when the land ends or every loaded chunk is complete.
        if (!logged && (ended || loadedDone())) {
            logged = true;
            HalleyAddon.LOG.info("Luna's rim and cracks: {} chunk writes for {} chunks in {} ms (worst tick {} ms)",
                    writes, chunks.size(), writeNanos / 1_000_000, worstNanos / 1_000_000);
        }
    }

    private static int countChunks(Map<BlockPos, BlockState> out) {
        LongOpenHashSet seen = new LongOpenHashSet();
        for (BlockPos pos : out.keySet()) {
            seen.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        }
        return seen.size();
    }

    /** Topmost ground block of a column, or {@code Integer.MIN_VALUE} if there is none. */
    static int groundAt(ServerLevel level, int x, int z) {
        int min = level.m_141937_();
        // Starts at the topmost motion-blocking block and walks down to the first ground block.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        while (y >= min && !isGround(level, level.m_8055_(at.m_122178_(x, y, z)))) y--;
        return y < min ? Integer.MIN_VALUE : y;
    }

    /** terrain a base may stand on: a solid, fluid-free full block outside the excluded tags, without a block entity */
    static boolean isGround(ServerLevel level, BlockState state) {
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(BlockTags.f_13106_)
                && !state.m_204336_(BlockTags.f_13035_)
                && !state.m_204336_(BlockTags.f_13090_)
                && !state.m_204336_(BlockTags.f_13089_)
                && !state.m_155947_()
                && state.m_60838_(level, BlockPos.f_121853_)
                && state.m_60815_();
    }
}
