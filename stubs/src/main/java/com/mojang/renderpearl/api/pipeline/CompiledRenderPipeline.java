// Stand-in for a compiled pipeline: valid when its vertex and fragment shader sources are found in the loaded mods' assets by id, as the game looks them up.
package com.mojang.renderpearl.api.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public record CompiledRenderPipeline(RenderPipeline pipeline, @Nullable String vertexSource, @Nullable String fragmentSource) {

    public static CompiledRenderPipeline compile(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline, source(pipeline.vertexShader(), ".vsh"), source(pipeline.fragmentShader(), ".fsh"));
    }

    public boolean isValid() {
        return vertexSource != null && !vertexSource.isBlank() && fragmentSource != null && !fragmentSource.isBlank();
    }

    @Override
    public String toString() {
        return pipeline.getLocation() + (isValid() ? " (compiled)" : " (missing shader)");
    }

    /** The text of {@code assets/<namespace>/shaders/<path><suffix>}, through the thread's context class loader, else this class's loader. */
    private static @Nullable String source(Identifier id, String suffix) {
        String path = "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + suffix;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        for (ClassLoader loader : new ClassLoader[] { context, CompiledRenderPipeline.class.getClassLoader() }) {
            if (loader == null) {
                continue;
            }
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in != null) {
                    return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Reading shader " + path, e);
            }
        }
        return null;
    }
}
