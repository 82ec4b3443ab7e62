// Stand-in for Minecraft's TextureAtlas: sprites stitched side by side, row by row, into one texture.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Lays sprites out on a plain grid of equal cells, where Minecraft's stitcher packs sprites by
 * size.
 */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    /** Stitches {@code contents}, all {@code cell} pixels square, on a square grid. */
    public TextureAtlas(Identifier location, List<SpriteContents> contents, int cell) {
        this(location, contents, cell, (int) Math.ceil(Math.sqrt(contents.size())));
    }

    private TextureAtlas(Identifier location, List<SpriteContents> contents, int cell, int columns) {
        super(location.toString(), columns * cell, Math.max(1, (contents.size() + columns - 1) / columns) * cell);
        int width = getTexture().getWidth();
        int height = getTexture().getHeight();
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents sprite = contents.get(i);
            sprites.put(sprite.name(), new TextureAtlasSprite(sprite, i % columns * cell, i / columns * cell, width, height));
        }
    }

    /**
     * An unknown name gives null here, where Minecraft's atlas returns its missing sprite.
     */
    public @Nullable TextureAtlasSprite getSprite(Identifier name) {
        return sprites.get(name);
    }
}
