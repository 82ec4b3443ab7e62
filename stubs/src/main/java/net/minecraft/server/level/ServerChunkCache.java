// Stand-in for Minecraft's ServerChunkCache: a level's chunk generator and the random state made from its seed.
package net.minecraft.server.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.generator = generator;
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
            ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        this.randomState = RandomState.create(settings, level.registryAccess().lookupOrThrow(Registries.NOISE), level.getSeed());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }
}
