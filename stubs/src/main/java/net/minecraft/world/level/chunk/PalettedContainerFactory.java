// Stand-in for Minecraft's PalettedContainerFactory: makes a section's block-state (all air) and biome containers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** {@code defaultBiome} fills new biome containers until biomes are generated. */
public record PalettedContainerFactory(Holder<Biome> defaultBiome) {
    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(LevelChunkSection.SECTION_SIZE, Blocks.AIR.defaultBlockState());
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(LevelChunkSection.BIOME_SIZE, defaultBiome);
    }
}
