// Stand-in for Minecraft's BakedQuad: one face of a baked block model, with its facing, the atlas UV of its four corners and its material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public record BakedQuad(Direction direction, long[] packedUVs, MaterialInfo materialInfo) {
    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    /** The sprite a face shows and the tint index it is coloured by (-1: untinted). */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
        public boolean isTinted() {
            return tintIndex >= 0;
        }
    }
}
