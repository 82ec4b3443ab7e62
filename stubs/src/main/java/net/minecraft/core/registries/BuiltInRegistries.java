// Stand-in for Minecraft's BuiltInRegistries: the block registry, with numeric ids in registration order (air first).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);

    static {
        // Blocks registers every block here when it initialises.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
