// Stand-in for Minecraft's Block: a kind of block with its one state and the shape, look and fluid that state has.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

public class Block {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Properties properties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /**
     * A block's behaviour: its map colour, the height of its shape in sixteenths (0 = no shape),
     * whether entities collide with it, whether it hides its neighbours' faces, its fluid.
     */
    public static final class Properties {
        private final MapColor mapColor;
        private int height = 16;
        private boolean collision = true;
        private boolean occludes = true;
        private @Nullable Fluid fluid;
        private RenderShape renderShape = RenderShape.MODEL;

        private Properties(MapColor mapColor) {
            this.mapColor = mapColor;
        }

        public static Properties of(MapColor mapColor) {
            return new Properties(mapColor);
        }

        /** Lets entities through and lets light and neighbouring faces show. */
        public Properties noCollision() {
            collision = false;
            occludes = false;
            return this;
        }

        public Properties noOcclusion() {
            occludes = false;
            return this;
        }

        public Properties height(int sixteenths) {
            height = sixteenths;
            return this;
        }

        /** A fluid's own block: no shape, no collision. */
        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return noCollision().height(0);
        }

        /** Nothing drawn and no shape, as air. */
        public Properties air() {
            renderShape = RenderShape.INVISIBLE;
            return noCollision().height(0);
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public int height() {
            return height;
        }

        public boolean collision() {
            return collision;
        }

        public boolean occludes() {
            return occludes;
        }

        public @Nullable Fluid fluid() {
            return fluid;
        }

        public RenderShape renderShape() {
            return renderShape;
        }
    }
}
