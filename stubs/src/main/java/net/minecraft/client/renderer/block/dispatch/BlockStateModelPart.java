// Stand-in for Minecraft's BlockStateModelPart: a part of a block model, its quads culled by a side or (null) never culled.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction side);

    record Simple(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            return side == null ? unculled : culled.getOrDefault(side, List.of());
        }
    }
}
