package dev.ss05.halley;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's class; the server calls its hooks. */
public final class HalleyAddon {

    public static final String MOD_ID = "halley";

    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    private HalleyAddon() {}
}
