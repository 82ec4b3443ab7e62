// Stand-in for Minecraft's Blocks: the blocks the stand-in worlds are made of, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", Properties.of(MapColor.NONE).air());
    public static final Block STONE = register("stone", Properties.of(MapColor.STONE));
    public static final Block BEDROCK = register("bedrock", Properties.of(MapColor.STONE));
    public static final Block WATER = register("water", Properties.of(MapColor.WATER).liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", Properties.of(MapColor.FIRE).liquid(Fluids.LAVA));
    public static final Block NETHERRACK = register("netherrack", Properties.of(MapColor.NETHER));
    public static final Block END_STONE = register("end_stone", Properties.of(MapColor.SAND));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of(MapColor.GRASS));
    public static final Block DIRT = register("dirt", Properties.of(MapColor.DIRT));
    public static final Block SAND = register("sand", Properties.of(MapColor.SAND));
    public static final Block SANDSTONE = register("sandstone", Properties.of(MapColor.SAND));
    public static final Block RED_SAND = register("red_sand", Properties.of(MapColor.COLOR_ORANGE));
    public static final Block TERRACOTTA = register("terracotta", Properties.of(MapColor.COLOR_ORANGE));
    public static final Block SNOW_BLOCK = register("snow_block", Properties.of(MapColor.SNOW));
    public static final Block SNOW = register("snow", Properties.of(MapColor.SNOW).noCollision().height(2));
    public static final Block POWDER_SNOW = register("powder_snow", Properties.of(MapColor.SNOW).noCollision());
    public static final Block SUGAR_CANE = register("sugar_cane", Properties.of(MapColor.PLANT).noCollision().height(16));
    /**
     * Minecraft gives twisting vines and their plant MapColor.COLOR_CYAN; this stub uses
     * MapColor.NETHER for both.
     */
    public static final Block TWISTING_VINES = register("twisting_vines", Properties.of(MapColor.NETHER).noCollision().height(15));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", Properties.of(MapColor.NETHER).noCollision());
    public static final Block WEEPING_VINES = register("weeping_vines", Properties.of(MapColor.NETHER).noCollision());
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", Properties.of(MapColor.NETHER).noCollision());
    public static final Block CAVE_VINES = register("cave_vines", Properties.of(MapColor.PLANT).noCollision());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", Properties.of(MapColor.PLANT).noCollision());
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", Properties.of(MapColor.PLANT).noCollision());
    // Blocks the client's surface colours, canopies and column shapes name.
    public static final Block GRAVEL = register("gravel", Properties.of(MapColor.STONE));
    /**
     * Minecraft gives mycelium MapColor.COLOR_PURPLE and podzol MapColor.PODZOL; this stub maps
     * both to MapColor.DIRT.
     */
    public static final Block MYCELIUM = register("mycelium", Properties.of(MapColor.DIRT));
    public static final Block PODZOL = register("podzol", Properties.of(MapColor.DIRT));
    /**
     * Minecraft gives all three ice blocks MapColor.ICE, and plain ice also has noOcclusion there;
     * in this stub they take MapColor.WATER, and ice hides its neighbours' faces.
     */
    public static final Block ICE = register("ice", Properties.of(MapColor.WATER));
    public static final Block PACKED_ICE = register("packed_ice", Properties.of(MapColor.WATER));
    public static final Block BLUE_ICE = register("blue_ice", Properties.of(MapColor.WATER));
    /**
     * In Minecraft each coloured terracotta has its own MapColor, such as TERRACOTTA_ORANGE; this
     * stub reuses plain colours that other blocks share.
     */
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", Properties.of(MapColor.COLOR_ORANGE));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", Properties.of(MapColor.COLOR_ORANGE));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", Properties.of(MapColor.DIRT));
    public static final Block RED_TERRACOTTA = register("red_terracotta", Properties.of(MapColor.COLOR_ORANGE));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", Properties.of(MapColor.SNOW));
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", Properties.of(MapColor.STONE));
    public static final Block OAK_LOG = register("oak_log", Properties.of(MapColor.DIRT));
    public static final Block OAK_LEAVES = register("oak_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block BIRCH_LEAVES = register("birch_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block ACACIA_LEAVES = register("acacia_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", Properties.of(MapColor.PLANT).noOcclusion());
    public static final Block SHORT_GRASS = register("short_grass", Properties.of(MapColor.PLANT).noCollision().height(13));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(Properties.of(MapColor.PLANT).noOcclusion()));
    /**
     * Minecraft gives the chorus plant MapColor.COLOR_PURPLE; this stub uses MapColor.PLANT.
     */
    public static final Block CHORUS_PLANT = register("chorus_plant", new ChorusPlantBlock(Properties.of(MapColor.PLANT).noOcclusion()));

    private Blocks() {
    }

    /** Makes sure every block is registered. */
    public static void bootstrap() {
    }

    private static Block register(String name, Properties properties) {
        return register(name, new Block(properties));
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block);
        return block;
    }
}
