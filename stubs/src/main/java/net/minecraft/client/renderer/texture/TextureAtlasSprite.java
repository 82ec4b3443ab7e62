// Stand-in for Minecraft's TextureAtlasSprite: a texture's contents and where it sits in its atlas, in 0..1 atlas coordinates.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    TextureAtlasSprite(SpriteContents contents, int x, int y, int atlasWidth, int atlasHeight) {
        this.contents = contents;
        this.u0 = x / (float) atlasWidth;
        this.u1 = (x + contents.width()) / (float) atlasWidth;
        this.v0 = y / (float) atlasHeight;
        this.v1 = (y + contents.height()) / (float) atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas U of a point {@code fraction} (0..1) across the sprite. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + contents.name() + "}";
    }
}
