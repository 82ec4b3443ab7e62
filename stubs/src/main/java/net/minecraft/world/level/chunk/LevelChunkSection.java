// Stand-in for Minecraft's LevelChunkSection: the block states (16x16x16) and biomes (4x4x4) of one section of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;

/** Coordinates are local: blocks 0..15, biome cells 0..3. */
public class LevelChunkSection {
    public static final int SECTION_SIZE = 4096;
    public static final int BIOME_SIZE = 64;
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonAirCount;

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        if (states.palette().stream().allMatch(BlockState::isAir)) {
            return;
        }
        for (int i = 0; i < SECTION_SIZE; i++) {
            if (!states.get(i).isAir()) {
                nonAirCount++;
            }
        }
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(y << 8 | z << 4 | x);
    }

    /** Returns the state that was there. */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(y << 8 | z << 4 | x, state);
        // Only the non-air count is kept; the game's section also counts randomly ticking blocks
        // and ticking fluids.
        nonAirCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(y << 4 | z << 2 | x);
    }

    /** Asks the resolver for each biome cell; quart coordinates of the section's lowest cell. */
    public void fillBiomesFromNoise(BiomeResolver resolver, int quartX, int quartY, int quartZ) {
        // No climate sampler is passed, unlike the game's method, which takes one and hands it to
        // the resolver.
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    biomes.getAndSet(y << 4 | z << 2 | x, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z));
                }
            }
        }
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
