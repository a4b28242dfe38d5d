package dev.ss05.halley.example;

import dev.ss05.halley.HalleyAddon;
import dev.ss05.halley.MoonPlan;
import dev.ss05.halley.content.HalleyContent;
import dev.ss05.halley.world.MoonShow;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * One landing on a flat stand-in level, with the server's part done here:
 * chunks loaded around the spot, a minute of server ticks, then every chunk
 * the land reaches loaded and another minute for the lingering land. Prints
 * a top-down map around the mark and counts of the changed blocks.
 * <p>
 * Arguments: x z [moonRadius] [rimHeight] [carve] [chunksPerTick] [viewChunks]
 */
public final class LandExample {

    /** bedrock at 0, stone, three dirt and grass on top at GROUND */
    private static final int GROUND = 40;

    private static final int MINUTE = 1200;

    private LandExample() {}

    public static void main(String[] args) {
        int x = Integer.parseInt(args[0]);
        int z = Integer.parseInt(args[1]);
        double moonRadius = args.length > 2 ? Double.parseDouble(args[2]) : 8.0;
        int rimHeight = args.length > 3 ? Integer.parseInt(args[3]) : 6;
        boolean carve = args.length <= 4 || Boolean.parseBoolean(args[4]);
        int chunksPerTick = args.length > 5 ? Integer.parseInt(args[5]) : 10;
        int viewChunks = args.length > 6 ? Integer.parseInt(args[6]) : 2;

        BlockState[] column = new BlockState[GROUND + 1];
        for (int y = 0; y <= GROUND; y++) {
            column[y] = (y == 0 ? Blocks.f_50752_ : y == GROUND ? Blocks.f_50440_
                    : y > GROUND - 4 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
        }
        ServerLevel level = new ServerLevel(0, 256, 1969L, column);
        load(level, x, z, viewChunks);
        MoonShow.begin(level, x, z, new MoonPlan.Params(moonRadius, rimHeight, carve), chunksPerTick);
        for (int i = 0; i < MINUTE; i++) HalleyAddon.onServerTick();
        // the farthest a crack reaches is about four and a half moon radii from the mark
        load(level, x, z, (int) Math.ceil(moonRadius * 5.0 / 16.0) + 1);
        for (int i = 0; i < MINUTE; i++) HalleyAddon.onServerTick();
        HalleyAddon.onServerStopping();

        // ^ raised, v lowered, ~ lava, o moon cheese on top, . as it was, + the mark
        int half = (int) Math.ceil(moonRadius * 3.5);
        for (int dz = -half; dz <= half; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = -half; dx <= half; dx++) {
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz) - 1;
                BlockState state = level.m_8055_(new BlockPos(x + dx, top, z + dz));
                row.append(dx == 0 && dz == 0 ? '+' : cheese(state) ? 'o' : state.m_60713_(Blocks.f_49991_) ? '~'
                        : top > GROUND ? '^' : top < GROUND ? 'v' : '.');
            }
            System.out.println(row);
        }

        int changed = 0;
        int cleared = 0;
        int lava = 0;
        int cheese = 0;
        for (Map.Entry<BlockPos, BlockState> e : level.written().entrySet()) {
            int y = e.getKey().m_123342_();
            BlockState state = e.getValue();
            if (state == (y <= GROUND ? column[y] : Blocks.f_50016_.m_49966_())) continue;
            changed++;
            if (state.m_60795_()) cleared++;
            if (state.m_60713_(Blocks.f_49991_)) lava++;
            if (cheese(state)) cheese++;
        }
        System.out.printf("%d blocks changed: %d cleared to air, %d lava, %d moon cheese%n", changed, cleared, lava,
                cheese);
    }

    private static void load(ServerLevel level, int x, int z, int chunks) {
        for (int cx = (x >> 4) - chunks; cx <= (x >> 4) + chunks; cx++) {
            for (int cz = (z >> 4) - chunks; cz <= (z >> 4) + chunks; cz++) {
                level.loadChunk(cx, cz);
            }
        }
    }

    private static boolean cheese(BlockState state) {
        return state.m_60713_(HalleyContent.MOON_CHEESE.get()) || state.m_60713_(HalleyContent.HOLEY_MOON_CHEESE.get());
    }
}
