package dev.ss05.halley.world;

import dev.ss05.halley.HalleyAddon;
import dev.ss05.halley.MoonPlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A landing as the server runs it: its land is ticked from touchdown until
 * the rise is over and every loaded chunk is done, then ended.
 */
public final class MoonShow {

    /** landings still running */
    private static final List<MoonShow> RUNNING = new ArrayList<>();

    private final MoonLand land;
    /** server ticks since touchdown */
    private int t;

    private MoonShow(MoonLand land) {
        this.land = land;
    }

    /** Brings the moon down on the ground at x, z; where there is none, nothing lands. */
    public static void begin(ServerLevel level, int x, int z, MoonPlan.Params params, int chunksPerTick) {
        int ground = MoonLand.groundAt(level, x, z);
        if (ground == Integer.MIN_VALUE) {
            HalleyAddon.LOG.warn("No ground at {}, {}: Luna does not land", x, z);
            return;
        }
        MoonPlan plan = new MoonPlan(new Vec3(x + 0.5, ground, z + 0.5), params, level.m_7328_());
        RUNNING.add(new MoonShow(new MoonLand(level, plan, chunksPerTick)));
    }

    /** One server tick of every running landing, then of the lingering lands. */
    public static void tick() {
        Iterator<MoonShow> it = RUNNING.iterator();
        while (it.hasNext()) {
            MoonShow show = it.next();
            show.land.tick(++show.t);
            if (MoonPlan.rise(show.t) >= 1.0 && show.land.loadedDone()) {
                show.land.end();
                it.remove();
            }
        }
        MoonLand.tickLingering();
    }

    /** The server stops: running landings and lingering lands are dropped. */
    public static void stop() {
        RUNNING.clear();
        MoonLand.clearLingering();
    }
}
