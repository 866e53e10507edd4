package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostWalkTmpTest {
    @TempDir Path dir;

    @Test
    void walk() {
        Main game = Main.start(dir.resolve("world"));
        game.tick(100);
        System.out.println("A snap " + game.onServer(() -> CubeTracker.sender(game.player()).debugSnapshot()));
        System.out.println("A client known=" + game.onClient(ClientCubeCache::knownSectionCount) + " mirrored=" + game.onClient(ClientCubeCache::mirroredSectionCount));
        BlockPos p = game.player().blockPosition();
        System.out.println("player " + p + " cube known " + game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(p.getX(), p.getY(), p.getZ()))));
        game.tp(1000.5, 120, 1000.5);
        game.tick(100);
        System.out.println("B snap " + game.onServer(() -> CubeTracker.sender(game.player()).debugSnapshot()));
        System.out.println("B client known=" + game.onClient(ClientCubeCache::knownSectionCount) + " mirrored=" + game.onClient(ClientCubeCache::mirroredSectionCount)
            + " old known " + game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(p.getX(), p.getY(), p.getZ())))
            + " new known " + game.onClient(() -> ClientCubeCache.isCubeKnown(CubePos.ofBlock(1000, 120, 1000))));
        for (int y = 130; y > 40; y--) {
            int yy = y;
            String s = game.onServer(() -> game.level().getBlockState(new BlockPos(1000, yy, 1000)).toString());
            if (!s.contains("air")) { System.out.println("surface at " + y + " " + s); break; }
        }
        System.out.println(game.setblock(1000, 125, 1000, "stone"));
        game.tick(5);
        System.out.println("client block " + game.onClient(() -> game.client().level.getBlockState(new BlockPos(1000, 125, 1000))));
        System.out.println(game.setblock(1000, 400, 1000, "stone"));
        game.tick(5);
        System.out.println("client block high " + game.onClient(() -> game.client().level.getBlockState(new BlockPos(1000, 400, 1000))));
        game.save();
        System.out.println("after save server block " + game.onServer(() -> game.level().getBlockState(new BlockPos(1000, 125, 1000))));
        game.stop();
        try (var st = java.nio.file.Files.walk(dir)) { st.filter(java.nio.file.Files::isRegularFile).map(f -> dir.relativize(f.getParent()).toString()).distinct().forEach(System.out::println); } catch (Exception e) { throw new RuntimeException(e); }
        Main again = Main.start(dir.resolve("world"));
        System.out.println("restart player at " + again.player().position());
        again.tick(60);
        System.out.println("after restart server block " + again.onServer(() -> again.level().getBlockState(new BlockPos(1000, 125, 1000))) + " high " + again.onServer(() -> again.level().getBlockState(new BlockPos(1000, 400, 1000))));
        System.out.println("after restart client block " + again.onClient(() -> again.client().level.getBlockState(new BlockPos(1000, 125, 1000))));
        again.stop();
    }
}
