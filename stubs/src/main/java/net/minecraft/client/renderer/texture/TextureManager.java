// Stand-in for Minecraft's TextureManager: the loaded textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    public AbstractTexture getTexture(Identifier location) {
        AbstractTexture texture = textures.get(location);
        // An unregistered location throws here, where Minecraft loads and registers a texture for
        // it.
        if (texture == null) {
            throw new IllegalArgumentException("No texture " + location);
        }
        return texture;
    }
}
