// Stand-in for Minecraft's BlockStateModel: the baked model of a block state, made of parts, with its particle material.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    /** Adds the parts this model shows for the given random draw. */
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    BakedQuad.MaterialInfo particleMaterial();

    record Simple(List<BlockStateModelPart> parts, BakedQuad.MaterialInfo particleMaterial) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
            out.addAll(parts);
        }
    }
}
