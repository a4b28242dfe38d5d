package dev.ss05.halley;

import dev.ss05.halley.world.MoonShow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's class; the server calls its hooks. */
public final class HalleyAddon {

    public static final String MOD_ID = "halley";

    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private HalleyAddon() {}

    /** Called by the server at the end of every tick. */
    public static void onServerTick() {
        MoonShow.tick();
    }

    /** Called by the server when it stops. */
    public static void onServerStopping() {
        MoonShow.stop();
    }
}
