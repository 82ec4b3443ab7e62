/*
 * Draws the distant LOD terrain each frame in two passes that share one command encoder. renderLod
 * culls the manager's draw list against a frustum, fits a reversed-depth projection to the visible
 * tiles, and packs each tile's shader parameters into per-draw transforms held in a reusable
 * Frame. It then records the world floor, rough terrain, under-detail, detail, fade and water
 * draws in one render pass, with drawAll choosing a pipeline per draw kind. It then clears depth
 * and redraws the depth of tiles within vanilla's range with the vanilla projection in
 * writeVanillaDepth. GPU buffers and samplers are created lazily, reused across frames and
 * released by close, and any pipeline that fails to compile switches LOD rendering off through
 * shouldRender.
 */
package com.Cyritia.farplanetwocontinuation.client.lod;

import com.Cyritia.farplanetwocontinuation.dimension.DimensionKind;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.material.FogType;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Draws the distant LOD terrain with its own projection, then rewrites depth for the tiles within vanilla's
 * range so vanilla geometry drawn afterwards depth-tests against them.
 */
public final class LodRenderer {

    /**
     * Depth-priority value for rough tiles, written into the m22 slot of each tile's parameter
     * matrix, where detail tiles put 1.0. Rough tiles get a slightly larger value that rises with
     * the tile level through ROUGH_LEVEL_PRIORITY.
     */
    private static final float ROUGH_DEPTH_PRIORITY = 1.01F;
    /**
     * Added once per tile level on top of ROUGH_DEPTH_PRIORITY, so rough tiles of different levels
     * get distinct m22 values. Example: level 3 gives 1.01 + 0.002 * 3 = 1.016.
     */
    private static final float ROUGH_LEVEL_PRIORITY = 0.002F;
    /**
     * Colour modulator used in the End in place of the sky-brightness grey. renderLod copies its
     * values into the shared modulator vector, so this constant is not modified.
     */
    private static final Vector4f END_LIGHT = new Vector4f(0.42F, 0.5F, 0.45F, 1.0F);
    /**
     * Fog colour written into m30, m31 and m32 of each tile's parameter matrix when the dimension
     * has no sky. With sky those slots stay zero from the matrix's zero() call.
     */
    private static final float NO_SKY_FOG_RED = 0.08F;
    private static final float NO_SKY_FOG_GREEN = 0.063F;
    private static final float NO_SKY_FOG_BLUE = 0.115F;

    /**
     * Receives the pipeline-load errors from compiledPipeline and the chunk-mask upload errors
     * from uploadChunkMask.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One shader location serves every pipeline below. The variants differ only in defines, bind
     * groups, vertex format, blending and depth state.
     */
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("farplanetwocontinuation", "core/lod_terrain");

    /** Vertex layout of the rough terrain meshes. */
    public static final VertexFormat ROUGH_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("WaterColor", GpuFormat.RGBA8_UNORM)
            .addAttribute("LandThird", GpuFormat.RGBA8_UNORM)
            .addAttribute("WaterThird", GpuFormat.RGBA8_UNORM)
            .build();

    /** Texel buffer holding the chunk mask the rough shaders read. */
    private static final BindGroupLayout CHUNK_MASK = BindGroupLayout.builder()
            .withUniform("ChunkMask", UniformType.TEXEL_BUFFER, GpuFormat.R32_SINT)
            .build();

    /**
     * Base rough-tile pipeline with the ROUGH define, the chunk-mask texel buffer and the default
     * depth state. renderLod replaces it with FLOATING_PIPELINE in the End. It is also the first
     * pipeline fetched each frame, so a failure to compile it stops the frame before any culling
     * work.
     */
    public static final RenderPipeline PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("ROUGH")
            .withBindGroupLayout(CHUNK_MASK)
            .withVertexBinding(0, ROUGH_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** {@link #PIPELINE} without discard and without the chunk mask, for solid rough tiles. */
    public static final RenderPipeline SOLID_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_solid"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("NO_DISCARD")
            .withShaderDefine("ROUGH")
            .withVertexBinding(0, ROUGH_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** {@link #PIPELINE} with the {@code FLOATING} define, used in the End. */
    public static final RenderPipeline FLOATING_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_floating"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("ROUGH")
            .withShaderDefine("FLOATING")
            .withBindGroupLayout(CHUNK_MASK)
            .withVertexBinding(0, ROUGH_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** Rough terrain beneath the detail ring: depth tested without writing. */
    public static final RenderPipeline UNDER_DETAIL_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_under_detail"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("ROUGH")
            .withShaderDefine("UNDER_DETAIL")
            .withBindGroupLayout(CHUNK_MASK)
            .withVertexBinding(0, ROUGH_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(true)
            .build());

    /** Depth-only rough pipeline for the depth written before vanilla renders. */
    public static final RenderPipeline DEPTH_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_depth"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("DEPTH_ONLY")
            .withShaderDefine("ROUGH")
            .withBindGroupLayout(CHUNK_MASK)
            .withVertexBinding(0, ROUGH_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(true)
            .build());

    /** {@link #DEPTH_PIPELINE} with the {@code FLOATING} define, used in the End. */
    public static final RenderPipeline DEPTH_FLOATING_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_depth_floating"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("DEPTH_ONLY")
            .withShaderDefine("ROUGH")
            .withShaderDefine("FLOATING")
            .withBindGroupLayout(CHUNK_MASK)
            .withVertexBinding(0, ROUGH_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(true)
            .build());

    /** The world-floor quad: position and colour, depth tested without writing. */
    public static final RenderPipeline FLOOR_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_world_floor"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(true)
            .build());

    /** Vertex layout of the textured detail meshes. */
    public static final VertexFormat TEXTURED_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGBA16_SINT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG16_UINT)
            .build();

    /** The detail pipeline for untextured meshes: position and colour. */
    public static final RenderPipeline DETAIL_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** The detail pipeline for textured meshes: block faces sampled from the atlas. */
    public static final RenderPipeline DETAIL_TEXTURED_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_textured"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("TEXTURED")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, TEXTURED_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** {@link #DETAIL_PIPELINE} without discard, for solid tiles. */
    public static final RenderPipeline DETAIL_SOLID_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_solid"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("NO_DISCARD")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** {@link #DETAIL_TEXTURED_PIPELINE} without discard, for solid tiles. */
    public static final RenderPipeline DETAIL_TEXTURED_SOLID_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_textured_solid"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("TEXTURED")
            .withShaderDefine("NO_DISCARD")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, TEXTURED_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** Water of the textured detail drawn in the under-detail pass: depth tested without writing. */
    public static final RenderPipeline DETAIL_UNDER_WATER_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_under_water"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("TEXTURED")
            .withShaderDefine("WATER_PASS")
            .withShaderDefine("UNDER_DETAIL")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, TEXTURED_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(true)
            .build());

    /** Translucent water over the detail surface, alpha-blended, depth test without write. */
    public static final RenderPipeline DETAIL_WATER_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_water"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("TEXTURED")
            .withShaderDefine("WATER_PASS")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, TEXTURED_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(true)
            .build());

    /** {@link #DETAIL_TEXTURED_PIPELINE} for the translucent fade pass. */
    public static final RenderPipeline DETAIL_TEXTURED_FADE_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_textured_fade"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("TEXTURED")
            .withShaderDefine("FADE_PASS")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, TEXTURED_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** {@link #DETAIL_PIPELINE} for the translucent fade pass. */
    public static final RenderPipeline DETAIL_FADE_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_fade"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("FADE_PASS")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build());

    /** Depth-only twin of {@link #DETAIL_TEXTURED_PIPELINE}. */
    public static final RenderPipeline DEPTH_DETAIL_TEXTURED_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_textured_depth"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("DEPTH_ONLY")
            .withShaderDefine("TEXTURED")
            .withVertexBinding(0, TEXTURED_FORMAT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(true)
            .build());

    /** Flat-colour depth-only twin of {@link #DETAIL_PIPELINE}. */
    public static final RenderPipeline DEPTH_DETAIL_PIPELINE = RenderPipelines.registerOptional(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("farplanetwocontinuation", "pipeline/lod_terrain_detail_depth"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withShaderDefine("DEPTH_ONLY")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(true)
            .build());

    /**
     * Supplies the draw list, chunk mask, radii and config read each frame.
     */
    private final LodManager manager;
    /**
     * Shared index buffer for all rough meshes, bound with SHORT indices. roughIndices() creates
     * it lazily and recreates it once it has been closed.
     */
    private @Nullable GpuBuffer roughIndices;
    /**
     * Shared INT quad index buffer used by the detail meshes and the world floor.
     * quadIndexCapacity holds how many quads it covers.
     */
    private @Nullable GpuBuffer quadIndices;
    /** The world-floor quad's vertices, rebuilt only when the water colour underneath changes. */
    private @Nullable GpuBuffer floorVertices;
    /**
     * The packed ARGB colour the current floorVertices were built with. worldFloor compares it
     * with the newly computed colour to decide whether to rebuild.
     */
    private int floorColor;
    /**
     * Number of quads quadIndices can index. It grows to the next power of two, at least 4096, and
     * is only reset along with the buffer.
     */
    private int quadIndexCapacity;
    /**
     * Uploads lodProjection as the Projection uniform. It is created on the first renderLod that
     * reaches the draw stage, which always runs before writeVanillaDepth reads it.
     */
    private @Nullable ProjectionMatrixBuffer projectionBuffer;
    /** The vanilla level projection, which carries the view bobbing; null before the first capture. */
    private @Nullable Matrix4f bobbedProjection;
    /** Set once a pipeline fails to compile; disables LOD rendering from then on. */
    private boolean pipelineFailed;
    /**
     * Block-atlas sampler for the textured detail draws. atlasSampler() rebuilds it whenever
     * samplerAnisotropy no longer matches the options.
     */
    private @Nullable GpuSampler atlasSampler;

    /** Number of rotating chunk-mask upload slots. */
    private static final int CHUNK_MASK_SLOTS = 3;
    /**
     * Ring of mappable buffers for the chunk mask. uploadChunkMask closes and replaces it when a
     * mask no longer fits.
     */
    private @Nullable MappableRingBuffer chunkMaskBuffer;
    /** The {@link LodManager.ChunkMask#version} each slot's buffer currently holds. */
    private final int[] chunkMaskVersions = {-1, -1, -1};
    /**
     * Index of the ring slot written most recently. It is advanced in step with every rotate()
     * call, so chunkMaskVersions can tell whether the current buffer already holds this mask's
     * values.
     */
    private int chunkMaskSlot;
    /** This frame's chunk mask buffer, bound to the rough pipelines; null if the upload failed. */
    private @Nullable GpuBuffer frameChunkMask;
    /**
     * The anisotropy level atlasSampler was created with.
     */
    private int samplerAnisotropy;

    /**
     * Summary of the last fitted frame: visible tile count, near and far planes, and the depth
     * convention. It reads "none" until a frame gets past culling, and lastFrameStats() returns
     * it.
     */
    private String lastFrameStats = "none";

    /**
     * Only stores the manager. Every GPU resource is created lazily by the first frame that needs
     * it.
     */
    public LodRenderer(LodManager manager) {
        this.manager = manager;
    }

    /** Stores the vanilla level projection, including the view bobbing. */
    public void captureLevelProjection(Matrix4f projection) {
        // The matrix is allocated on the first capture only. Later captures overwrite it in place.
        if (bobbedProjection == null) {
            bobbedProjection = new Matrix4f();
        }
        // Copies the values rather than keeping the caller's matrix, so later changes to the
        // argument do not alter the stored projection.
        bobbedProjection.set(projection);
    }

    /**
     * True only when all of these hold: no pipeline has failed, the manager is active with a
     * non-empty draw list, the camera is not enclosed underground, the camera is in clear air or
     * water, panoramic mode is off, and the projection is a perspective one. m23 is zero for an
     * orthographic matrix and non-zero for a perspective matrix.
     */
    public boolean shouldRender(CameraRenderState camera) {
        return !pipelineFailed
                && manager.isActive()
                && !manager.drawList().isEmpty()
                && !manager.enclosedUnderground()
                && (camera.fogType == FogType.NONE || camera.fogType == FogType.WATER)
                && !camera.isPanoramicMode
                && camera.projectionMatrix.m23() != 0.0F;
    }

    /**
     * Draws the LOD terrain into {@code target}, then clears depth and writes the depth of the tiles within
     * vanilla's range so vanilla geometry drawn afterwards depth-tests against them.
     */
    public void render(RenderTarget target, CameraRenderState camera, GpuBufferSlice fog) {
        // With PerfLog off the frame is drawn directly. Otherwise the time spent inside renderLod
        // on this thread is measured and reported.
        if (!PerfLog.ON) {
            renderLod(target, camera, fog);
            return;
        }
        long start = System.nanoTime();
        renderLod(target, camera, fog);
        PerfLog.renderTime(System.nanoTime() - start);
    }

    private void renderLod(RenderTarget target, CameraRenderState camera, GpuBufferSlice fog) {
        // The base rough pipeline is required. If compiledPipeline returns null it has also set
        // pipelineFailed, so this and later frames draw nothing.
        CompiledRenderPipeline pipeline = compiledPipeline(PIPELINE);
        if (pipeline == null) {
            return;
        }
        // Both passes depth-test against this target, and the second one writes depth, so a target
        // without a depth view is skipped.
        if (target.getDepthTextureView() == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();

        double camX = camera.pos.x;
        double camY = camera.pos.y;
        double camZ = camera.pos.z;

        // FOV and aspect come from the vanilla projection.
        Matrix4f base = camera.projectionMatrix;
        // Field of view and aspect are recovered from the perspective matrix, using m11 = 1 /
        // tan(fovY / 2) and m00 = m11 / aspect. Example: m11 = 1 gives fovY = 2 * atan(1) = 90
        // degrees, and m00 = 0.5625 then gives aspect = 1 / 0.5625, about 1.78.
        float fovY = 2.0F * (float) Math.atan(1.0 / base.m11());
        float aspect = base.m11() / base.m00();
        // True when clip-space depth runs from 0 to 1 rather than -1 to 1. It goes to every
        // setPerspective call here and, as a 1 or 0 flag, into the depth-pass parameters.
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();

        // Carry the vanilla view bobbing over as inverse(base) * bobbed.
        if (bobbedProjection != null) {
            // Multiplying inverse(base) by the captured projection isolates the bob part. Applying
            // it after the LOD projection gives the same bob while keeping the LOD's own near and
            // far planes.
            bobMatrix.set(base).invert().mul(bobbedProjection); // identity when no bob
        } else {
            // No projection captured yet: draw without bobbing.
            bobMatrix.identity();
        }
        // This first projection is used only for culling. The far distance is passed as the near
        // argument and 0.05 as the far argument, which gives reversed depth; this matches the
        // depth cleared to 0 and the GREATER_THAN_OR_EQUAL tests. The far reach is twice the LOD
        // distance plus the camera height plus 4096, so distant tiles are not culled by the far
        // plane before the range is fitted.
        lodProjection.setPerspective(fovY, aspect, manager.activeLodDistance() * 2.0F + (float) Math.abs(camY) + 4096.0F, 0.05F, zeroToOne);
        lodProjection.mul(bobMatrix);

        // Frustum for culling tiles in camera-relative space.
        cullMatrix.set(lodProjection).mul(camera.viewRotationMatrix);
        // Built without sphere-test support; only box tests are used on this frustum.
        frustum.set(cullMatrix, false);

        // Both lists are fields reused every frame. They are emptied here and again at the end of
        // renderLod.
        visible.clear();
        depthTiles.clear();
        // nearest and farthest collect box distances over the visible tiles to fit the depth
        // range. maxQuads holds the largest visible detail tile in quads, which sizes the quad
        // index buffer.
        double nearest = Double.MAX_VALUE;
        double farthest = 0.0;
        int maxQuads = 0;
        // Tiles nearer than vanilla's far distance can overlap vanilla geometry, so they are
        // candidates for the depth pass. noRoughDepth below is the render distance plus one chunk
        // in blocks. Example: render distance 12 gives (12 + 1) * 16 = 208.
        double vanillaFar = camera.depthFar;
        // Vanilla render distance in blocks, plus one chunk.
        double noRoughDepth = (Minecraft.getInstance().options.getEffectiveRenderDistance() + 1) * 16.0;
        // The End renders through the floating pipeline.
        boolean end = minecraft.level != null && DimensionKind.of(minecraft.level) == DimensionKind.END;
        // In the End the floating pipeline replaces the base one if it compiles. If it does not,
        // compiledPipeline has set pipelineFailed, and this frame still finishes with the base
        // pipeline.
        if (end) {
            CompiledRenderPipeline floatingPipeline = compiledPipeline(FLOATING_PIPELINE);
            if (floatingPipeline != null) {
                pipeline = floatingPipeline;
            }
        }
        // Read once per frame. frameRanges uses it to keep every face group when culling is off.
        cullingOff = PerfLog.occlusionOff();
        for (TileMesh mesh : manager.drawList()) {
            // Tiles whose vertex buffer is closed, and tiles flagged occluded, are dropped before
            // any bounds arithmetic.
            if (mesh.vertices.isClosed() || mesh.occluded) {
                continue;
            }
            // Tile bounds relative to the camera.
            double minX = mesh.pos.minX() - camX;
            double minZ = mesh.pos.minZ() - camZ;
            double size = mesh.pos.size();
            // A tile spans a square of side size in X and Z but keeps its own vertical range from
            // minY to maxY. All bounds are shifted by the camera position.
            double minY = mesh.minY - camY;
            double maxY = mesh.maxY - camY;
            // JOML returns a plane index (0 or more) when the box is outside, INTERSECT (-1) when
            // it crosses the frustum, and INSIDE (-2) when it lies wholly within.
            int inFrustum = frustum.intersectAab((float) minX, (float) minY, (float) minZ, (float) (minX + size), (float) maxY, (float) (minZ + size));
            if (inFrustum >= 0) {
                continue;
            }
            // Cleared every frame so that culled ranges from an earlier frame are never reused.
            // drawAll falls back to drawRanges when this stays null. Only tiles that straddle the
            // frustum (-1) have their chunk columns tested one by one.
            mesh.frameRanges = null;
            // Segmented tiles draw only the segments facing the camera and on screen.
            if (mesh.segments != null && !frameRanges(mesh, inFrustum == -1, minX, minY, minZ, maxY)) {
                continue;
            }
            // Solidity depends on the camera position, so it is recomputed every frame. It must be
            // set before the sort, because DRAW_ORDER reads it through drawKind. The mask radius
            // is the larger of the vanilla and detail ring radii, plus 32 blocks.
            mesh.solid = isSolid(mesh, camX, camZ, end,
                    Math.max(manager.vanillaRadius(), manager.detailRingRadius()) + 32.0D);
            visible.add(mesh);
            // Distance to nearest point of the box, for the near-plane fit and sorting.
            double dx = Math.max(0.0, Math.max(minX, -(minX + size)));
            // On each axis the gap is zero when the camera lies within the box's span, and
            // otherwise the distance to the nearer face. Example: minX = 40 gives dx = 40. minX =
            // -100 with size 64 gives -(-100 + 64) = 36.
            double dy = Math.max(0.0, Math.max(minY, -maxY));
            double dz = Math.max(0.0, Math.max(minZ, -(minZ + size)));
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Stored on the mesh for DRAW_ORDER, which sorts nearest first within each draw kind.
            mesh.sortDistance = distance;
            nearest = Math.min(nearest, distance);
            // Tiles within vanilla's depth range also get their depth written for vanilla.
            if (distance < vanillaFar && (mesh.detail || mesh.pos.farthestDistanceTo(camX, camZ) >= noRoughDepth)) {
                // Detail tiles qualify whenever they are nearer than vanillaFar. Rough tiles also
                // need their farthest corner to be at least noRoughDepth away, so rough tiles
                // lying wholly inside vanilla's radius get no depth written for vanilla.
                depthTiles.add(mesh);
            }
            // The farthest corner takes, on each axis, the larger absolute value of the two faces.
            // Example: x from -10 to 54, y from -5 to 20, z from 30 to 94 gives sqrt(54² + 20² +
            // 94²) = sqrt(12152), about 110.2.
            double fx = Math.max(Math.abs(minX), Math.abs(minX + size));
            double fy = Math.max(Math.abs(minY), Math.abs(maxY));
            double fz = Math.max(Math.abs(minZ), Math.abs(minZ + size));
            farthest = Math.max(farthest, Math.sqrt(fx * fx + fy * fy + fz * fz));
            if (mesh.detail) {
                // Detail meshes index quads through the shared quad buffer, so their index count
                // divided by 6 is the number of quads the buffer must cover.
                maxQuads = Math.max(maxQuads, mesh.indexCount / 6); // 6 indices per quad
            }
        }
        // When no tile survives culling, no pass is recorded and the depth buffer is not cleared,
        // so vanilla's depth stays as it was.
        if (visible.isEmpty()) {
            return;
        }
        // Grouped by pipeline, nearest first within a group.
        visible.sort(DRAW_ORDER);
        // Sorting puts equal draw kinds next to each other, so drawAll binds each kind's pipeline
        // once per pass. The depth list is sorted the same way for the same reason.
        depthTiles.sort(DRAW_ORDER);

        // Fit the depth range to the visible tiles. The near plane uses the nearest distance scaled by the
        // cosine of the view corner, capped at half the far plane.
        float far = (float) (farthest * 1.02 + 16.0);
        // These are the tangents of the horizontal and vertical half-angles, taken from the
        // projection diagonal.
        double tanX = 1.0 / Math.abs(base.m00());
        double tanY = 1.0 / Math.abs(base.m11());
        // Cosine of the angle between the view axis and a frustum corner ray. A point at distance
        // d on that ray has view depth d * cornerCos, so the near plane must sit closer than
        // nearest * cornerCos. Example: tanX 1.78 and tanY 1 give 1 / sqrt(1 + 3.17 + 1), about
        // 0.44.
        double cornerCos = 1.0 / Math.sqrt(1.0 + tanX * tanX + tanY * tanY);
        // Example: nearest 100 and cornerCos 0.44 give 100 * 0.44 * 0.9 = 39.6. The result is
        // never below 0.5 and never above half the far plane, where far is farthest * 1.02 + 16
        // (farthest 2000 gives 2056).
        float near = (float) Math.min(Math.max(0.5, nearest * cornerCos * 0.9), far * 0.5);
        // The fitted projection, again with the near and far arguments swapped for reversed depth.
        // The bob is multiplied in again because setPerspective replaced the whole matrix.
        lodProjection.setPerspective(fovY, aspect, far, near, zeroToOne);
        lodProjection.mul(bobMatrix);

        // Built only for frames that reach the fit, so it always describes the last frame that
        // drew tiles.
        lastFrameStats = "visible=" + visible.size() + " near=" + near + " far=" + far + " zeroToOne=" + zeroToOne;

        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The sky light factor is sampled at the camera at this frame's partial tick. It sets the
        // brightness of the grey modulator.
        float skyFactor = minecraft.gameRenderer.mainCamera().attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, partialTick);

        // A missing level counts as having sky, so only the End takes the no-sky colours, no haze
        // and END_LIGHT.
        boolean hasSky = minecraft.level == null || DimensionKind.of(minecraft.level) != DimensionKind.END;
        // Brightness runs from 0.12 with no sky light to 1.0 at full sky light. Example: a factor
        // of 0.5 gives 0.12 + 0.88 * 0.5 = 0.56.
        float brightness = 0.12F + 0.88F * Mth.clamp(skyFactor, 0.0F, 1.0F);
        // No haze in the End.
        float haze = hasSky ? 1.0F : 0.0F;
        // Both branches write into the modulator field and return it. The local variable shadows
        // that field, and the same vector is shared by every transform this frame.
        Vector4f modulator = hasSky
                ? this.modulator.set(brightness, brightness, brightness, 1.0F)
                : this.modulator.set(END_LIGHT);
        float textureLevel = manager.config().detail().blocks().fixedTextureLevel();
        float ringRadius = (float) manager.detailRingRadius();
        float canopyStart = (float) manager.canopyStart();
        float underRadius = Math.max(ringRadius, (float) manager.vanillaRadius());
        // The smoothing steps from the distant config are turned into shader widths by blurWidth.
        // A step of zero gives zero.
        float waterBlur = blurWidth(manager.config().distant().smoothing.waterBlur);
        float coastBlur = blurWidth(manager.config().distant().smoothing.coastsBlur);
        // One Frame is shared by both passes, so its pools are reused by writeVanillaDepth once
        // write has uploaded this pass's transforms.
        final Frame frame = this.frame;
        // The world floor is drawn only in the Overworld, and only when the noPatch debug toggle
        // is off.
        boolean floor = minecraft.level != null
                && DimensionKind.of(minecraft.level) == DimensionKind.OVERWORLD
                && !DebugToggles.noPatch;
        // The floor's transform goes right after the tiles' transforms, at index visible.size().
        // frame.begin therefore reserves one extra slot when the floor is drawn.
        int floorIndex = visible.size();
        frame.begin(visible.size() + (floor ? 1 : 0));
        // These flags let whole fade and water passes be skipped when no visible tile needs them.
        boolean anyFade = false;
        boolean anyWater = false;
        for (int i = 0; i < visible.size(); i++) {
            TileMesh mesh = visible.get(i);
            anyFade |= mesh.fadeWidth > 0.0F;
            anyWater |= mesh.hasWater;
            // Per-tile shader parameters travel in the transform's matrix slot.
            Matrix4f cut = frame.matrix().zero();
            // Slots of the parameter matrix: m00 discard radius, m11 keep radius, m13 fade width,
            // m23 canopy start (rough only), m02 water blur, m12 coast blur and m03 vanilla-chunk
            // marker (rough only), m22 depth priority, m21 under radius (rough), m20 ring radius
            // (detail), m33 haze, m10 texture level, and m30 to m32 the no-sky fog colour. Every
            // other slot stays zero.
            cut.m00(mesh.discardRadius);
            cut.m11(mesh.keepRadius);
            cut.m13(mesh.fadeWidth);
            cut.m23(mesh.detail ? 0.0F : canopyStart);
            if (!mesh.detail) {
                cut.m02(waterBlur);
                cut.m12(coastBlur);
                cut.m03(DebugToggles.markVanillaChunks ? 1.0F : 0.0F);
            }
            // Detail tiles get 1.0. Rough tiles get 1.01 plus 0.002 per level, for example 1.016
            // at level 3.
            cut.m22(mesh.detail ? 1.0F : ROUGH_DEPTH_PRIORITY
                    + ROUGH_LEVEL_PRIORITY * mesh.pos.level());
            cut.m21(mesh.detail ? 0.0F : underRadius);
            cut.m20(mesh.detail ? ringRadius : 0.0F);
            cut.m33(haze);
            cut.m10(textureLevel);
            if (!hasSky) {
                cut.m30(NO_SKY_FOG_RED).m31(NO_SKY_FOG_GREEN).m32(NO_SKY_FOG_BLUE);
            }
            // The offset moves the tile's minimum X and Z corner, and world Y, into
            // camera-relative space.
            Vector3f offset = frame.offset(mesh, camX, camY, camZ);
            // Slot i holds tile i's primary transform. drawAll relies on this, because it reads
            // transforms by the tile's position in the same sorted list.
            frame.set(i, new DynamicGpuData.Transform(camera.viewRotationMatrix, modulator, offset, cut));
            // One extra transform per clipped chunk, drawn with its own clip values.
            int[] clippedChunks = mesh.clippedChunks;
            // Every clipped chunk gets an extra transform, registered through addClipped so that
            // drawAll can find it by the tile's index.
            if (clippedChunks != null) {
                // Entries come in groups of four, and the loop stops at the last complete group.
                // drawAll reads the first two values of each group as the first index and index
                // count.
                for (int c = 0; c + 3 < clippedChunks.length; c += 4) {
                    // The copy keeps the tile's parameters. m03 is set to 1 for the clipped draw,
                    // m01 holds the camera Y, and m02 and m12 take the group's fourth and third
                    // values in place of the two blur widths.
                    Matrix4f clipped = frame.matrix().set(cut);
                    clipped.m03(1.0F).m01((float) camY).m02(clippedChunks[c + 3]).m12(clippedChunks[c + 2]);
                    frame.addClipped(i, new DynamicGpuData.Transform(camera.viewRotationMatrix, modulator, offset, clipped));
                }
            }
        }
        // The floor's matrix carries only depth priority 1 and the haze. Its offset has no
        // horizontal part, so the quad stays centred on the camera and is lowered to the level's
        // minimum Y.
        if (floor) {
            Matrix4f cut = frame.matrix();
            cut.zero();
            cut.m22(1.0F);
            cut.m33(haze);
            Vector3f offset = frame.offset(0.0F, (float) (minecraft.level.getMinY() - camY), 0.0F);
            frame.set(floorIndex, new DynamicGpuData.Transform(camera.viewRotationMatrix, modulator, offset, cut));
        }
        // The returned slices are ordered like Frame.write's upload: all primary transforms first,
        // then the clipped ones.
        GpuBufferSlice[] transformSlices = frame.write();

        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("farplane lod");
        }
        // Uploads the fitted projection. The same slice serves as the Projection uniform for every
        // draw in this pass.
        GpuBufferSlice projection = projectionBuffer.getBuffer(lodProjection);
        GpuBuffer roughIndices = roughIndices();
        // Quad indices are needed when a detail tile is visible or the floor is drawn. The floor
        // uses one quad of six indices, hence the minimum of 1.
        GpuBuffer quadIndices = maxQuads > 0 || floor ? quadIndices(Math.max(maxQuads, 1)) : null;
        // Uploaded before the pass opens. A null result means no ChunkMask uniform is bound this
        // frame, because drawAll checks this field.
        frameChunkMask = uploadChunkMask(camX, camZ);

        // One encoder records both render passes and the depth clear between them, in that order.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        if (PerfLog.ON) {
            PerfLog.gpuMark(encoder, false);
        }
        // The colour is kept, and depth is cleared to 0.0 at the start of the pass. Under reversed
        // depth 0.0 is the farthest value, so the LOD terrain depth-tests only against itself in
        // this pass.
        try (RenderPass pass = encoder.createRenderPass(() -> "FarPlane LOD terrain", target.getColorTextureView(), Optional.empty(), target.getDepthTextureView(), OptionalDouble.of(0.0D))) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("Projection", projection);
            pass.setUniform("Fog", fog);

            // The world floor quad at the bottom of the world.
            CompiledRenderPipeline floorPipeline = compiledPipeline(FLOOR_PIPELINE);
            // The floor is drawn only when its pipeline compiled and quad indices exist. It uses
            // the first six entries of the shared quad buffer, which form two triangles.
            if (floor && floorPipeline != null && quadIndices != null) {
                pass.setPipeline(floorPipeline);
                pass.setIndexBuffer(quadIndices, IndexType.INT);
                pass.setUniform("DynamicTransforms", transformSlices[floorIndex]);
                // Returns the cached quad unless the water colour under the camera has changed.
                GpuBuffer floorVertices = worldFloor(minecraft, camX, camY, camZ);
                pass.setVertexBuffer(0, floorVertices.slice(0, floorVertices.size()));
                pass.drawIndexed(6, 1, 0, 0, 0);
            }

            // drawAll rebinds a pipeline whenever the draw kind changes. This call only makes sure
            // a pipeline is set before the first rough draw.
            pass.setPipeline(pipeline);
            // Only the rough kinds have a pipeline here, so detail and textured tiles are skipped.
            // Solid rough tiles use SOLID_PIPELINE when it compiles and otherwise fall back to the
            // base rough pipeline.
            Pipelines rough = new Pipelines(pipeline, null, null, true, false, false,
                    // Solid rough tiles use the solid pipeline.
                    new CompiledRenderPipeline[] { compiledPipeline(SOLID_PIPELINE), null, null });
            drawAll(pass, visible, transformSlices, frame.clippedFirst, frame.clippedCount, roughIndices, quadIndices, rough);

            // Rough terrain beneath the detail ring, non-solid tiles only.
            CompiledRenderPipeline under = end || DebugToggles.noPatch ? null
                    : compiledPipeline(UNDER_DETAIL_PIPELINE);
            // This pass runs with skipSolid set. Solid tiles of every kind are skipped, detail
            // kinds have no pipeline, and each non-solid rough tile draws only the leading
            // SURFACE_INDEX_COUNT indices, depth-tested without writing.
            if (under != null) {
                Pipelines underDetail = new Pipelines(under, null, null, true, false, false,
                        new CompiledRenderPipeline[] { null, null, null }, true);
                drawAll(pass, visible, transformSlices, frame.clippedFirst, frame.clippedCount, roughIndices, quadIndices, underDetail);
            }
            CompiledRenderPipeline underWater = DebugToggles.noPatch ? null : compiledPipeline(DETAIL_UNDER_WATER_PIPELINE);
            // Only textured tiles with water are drawn here, in reverse list order, so the
            // farthest come first.
            if (underWater != null && anyWater) {
                drawAll(pass, visible, transformSlices, frame.clippedFirst, frame.clippedCount, roughIndices, quadIndices,
                        new Pipelines(null, null, underWater, true, true, false));
            }

            // Rough kinds have no pipeline here. Non-solid detail and textured tiles use the
            // regular detail pipelines. Solid tiles use the no-discard variants when they compile,
            // and otherwise fall back to the regular ones.
            Pipelines detail = new Pipelines(null, compiledPipeline(DETAIL_PIPELINE),
                    compiledPipeline(DETAIL_TEXTURED_PIPELINE), true, false, false,
                    new CompiledRenderPipeline[] {
                            null,
                            compiledPipeline(DETAIL_SOLID_PIPELINE),
                            compiledPipeline(DETAIL_TEXTURED_SOLID_PIPELINE) });
            drawAll(pass, visible, transformSlices, frame.clippedFirst, frame.clippedCount, roughIndices,
                    quadIndices, detail);
            // Translucent fade pass, only for tiles with a fade width.
            if (anyFade) {
                // The fade pass has no solid array, so solid and non-solid detail tiles alike use
                // the translucent fade pipelines. drawAll keeps only tiles whose fade width is
                // above zero.
                Pipelines fade = new Pipelines(null, compiledPipeline(DETAIL_FADE_PIPELINE),
                        compiledPipeline(DETAIL_TEXTURED_FADE_PIPELINE), true, false, true);
                drawAll(pass, visible, transformSlices, frame.clippedFirst, frame.clippedCount, roughIndices,
                        quadIndices, fade);
            }
            // Translucent water last.
            CompiledRenderPipeline water = compiledPipeline(DETAIL_WATER_PIPELINE);
            // Translucent water is drawn after everything opaque and after the fade pass, farthest
            // first, depth-tested without writing.
            if (water != null && anyWater) {
                drawAll(pass, visible, transformSlices, frame.clippedFirst, frame.clippedCount, roughIndices,
                        quadIndices, new Pipelines(null, null, water, true, true, false));
            }
        }
        // LOD depth was written with the LOD's own near and far planes, so its values do not match
        // vanilla's. Clearing back to 0.0 here lets writeVanillaDepth write depth under the
        // vanilla projection instead.
        encoder.clearDepthTexture(target.getDepthTexture(), 0.0D);
        writeVanillaDepth(target, camera, fog, encoder, camX, camY, camZ, zeroToOne, roughIndices, quadIndices,
                minecraft);
        if (PerfLog.ON) {
            PerfLog.gpuMark(encoder, true);
        }
        // Emptying the lists stops meshes from being held between frames. Their order and solid
        // flags are rebuilt next frame.
        visible.clear();
        depthTiles.clear();
    }

    /** Writes the depth of {@link #depthTiles} with the vanilla projection into the cleared depth buffer. */
    private void writeVanillaDepth(
            RenderTarget target,
            CameraRenderState camera,
            GpuBufferSlice fog,
            CommandEncoder encoder,
            double camX,
            double camY,
            double camZ,
            boolean zeroToOne,
            GpuBuffer roughIndices,
            @Nullable GpuBuffer quadIndices,
            Minecraft minecraft
    ) {
        // When no visible tile lies in vanilla's range, the depth buffer stays fully cleared for
        // vanilla.
        if (depthTiles.isEmpty()) {
            return;
        }
        // The depth pass needs its own depth-only pipeline. If it fails, pipelineFailed is set and
        // this frame ends with no vanilla depth written.
        CompiledRenderPipeline depthPipeline = compiledPipeline(DEPTH_PIPELINE);
        if (depthPipeline == null) {
            return;
        }
        // The End swaps in the floating depth pipeline when it compiles, in the same way renderLod
        // picks the floating colour pipeline.
        if (minecraft.level != null && DimensionKind.of(minecraft.level) == DimensionKind.END) {
            CompiledRenderPipeline floatingDepth = compiledPipeline(DEPTH_FLOATING_PIPELINE);
            if (floatingDepth != null) {
                depthPipeline = floatingDepth;
            }
        }

        // Before any projection has been captured, the unbobbed camera projection stands in, so
        // the written depth lacks the view bob.
        Matrix4f vanillaProjection = bobbedProjection != null ? bobbedProjection : camera.projectionMatrix;
        // Same radius as noRoughDepth in renderLod, as a float. Example: render distance 10 gives
        // 176 blocks.
        float vanillaRadius = (minecraft.options.getEffectiveRenderDistance() + 1) * 16.0F;
        final Frame frame = this.frame;
        frame.begin(depthTiles.size());
        for (int i = 0; i < depthTiles.size(); i++) {
            TileMesh mesh = depthTiles.get(i);
            // Rough tiles pass vanilla's radius as the push-in value and detail tiles pass zero.
            // The shader receives it as the first parameter.
            float pushInside = mesh.detail ? 0.0F : vanillaRadius;
            // Shader parameters: push-in radius, depth convention, discard radius, keep radius or negated
            // canopy start.
            Vector4f parameters = frame.vector().set(
                    pushInside,
                    zeroToOne ? 1.0F : 0.0F,
                    mesh.discardRadius,
                    mesh.detail ? mesh.keepRadius : -(float) manager.canopyStart()
            );
            // Same camera-relative offset as in the colour pass, so both passes place a tile
            // identically.
            Vector3f offset = frame.offset(mesh, camX, camY, camZ);
            // The vanilla projection travels in the transform's matrix slot and the parameters in
            // the colour slot. The Projection uniform bound below still holds the LOD projection.
            frame.set(i, new DynamicGpuData.Transform(camera.viewRotationMatrix, parameters, offset, vanillaProjection));
            int[] clippedChunks = mesh.clippedChunks;
            if (clippedChunks != null) {
                // Each complete group of four produces a clipped vector. It holds the group's
                // third value, the depth-convention flag, CLIPPED_DEPTH minus the group's fourth
                // value, and the camera Y. Example: a fourth value of 64 gives -1064.
                for (int c = 0; c + 3 < clippedChunks.length; c += 4) {
                    Vector4f clipped = frame.vector().set(clippedChunks[c + 2], parameters.y,
                            CLIPPED_DEPTH - clippedChunks[c + 3], (float) camY);
                    frame.addClipped(i, new DynamicGpuData.Transform(camera.viewRotationMatrix, clipped,
                            offset, vanillaProjection));
                }
            }
        }
        // frame.begin above reset the pools that held the colour pass's transforms; those had
        // already been passed to writeTransforms in renderLod's write call.
        GpuBufferSlice[] transformSlices = frame.write();
        // renderLod creates projectionBuffer before calling this method, so it is non-null here.
        GpuBufferSlice projection = projectionBuffer.getBuffer(lodProjection);
        // No clear value is given, so this pass keeps the depth cleared just before and writes
        // only the depth tiles into it.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "FarPlane LOD vanilla depth",
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
        )) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(depthPipeline);
            pass.setUniform("Projection", projection);
            pass.setUniform("Fog", fog);
            // bindAtlas is false, so textured depth draws run without binding Sampler0. No solid
            // variants are given, so every kind uses its depth-only pipeline.
            Pipelines pipelines = new Pipelines(depthPipeline, compiledPipeline(DEPTH_DETAIL_PIPELINE),
                    compiledPipeline(DEPTH_DETAIL_TEXTURED_PIPELINE), false, false, false);
            drawAll(pass, depthTiles, transformSlices, frame.clippedFirst, frame.clippedCount,
                    roughIndices, quadIndices, pipelines);
        }
    }

    /** Pipelines for one {@link #drawAll} pass.
     *
     * @param bindAtlas whether textured meshes bind the block atlas
     * @param solid per-kind pipelines for solid tiles, or null
     * @param skipSolid skip solid tiles and draw rough tiles with a fixed index range */
    private record Pipelines(
            @Nullable CompiledRenderPipeline rough,
            @Nullable CompiledRenderPipeline detail,
            @Nullable CompiledRenderPipeline textured,
            boolean bindAtlas,
            boolean waterOnly,
            boolean fadeOnly,
            @Nullable CompiledRenderPipeline @Nullable [] solid,
            boolean skipSolid) {

        /**
         * Used by every pass except the rough colour pass and the under-detail pass. It gives no
         * solid variants and leaves skipSolid off.
         */
        Pipelines(
                @Nullable CompiledRenderPipeline rough,
                @Nullable CompiledRenderPipeline detail,
                @Nullable CompiledRenderPipeline textured,
                boolean bindAtlas,
                boolean waterOnly,
                boolean fadeOnly
        ) {
            this(rough, detail, textured, bindAtlas, waterOnly, fadeOnly, null, false);
        }

        /**
         * Adds the per-kind solid pipelines while leaving skipSolid off. This is the form used by
         * the rough and detail colour passes.
         */
        Pipelines(
                @Nullable CompiledRenderPipeline rough,
                @Nullable CompiledRenderPipeline detail,
                @Nullable CompiledRenderPipeline textured,
                boolean bindAtlas,
                boolean waterOnly,
                boolean fadeOnly,
                @Nullable CompiledRenderPipeline @Nullable [] solid
        ) {
            this(rough, detail, textured, bindAtlas, waterOnly, fadeOnly, solid, false);
        }

        /** The pipeline for a draw kind, or null to skip the draw. Even kinds are solid tiles. */
        @Nullable CompiledRenderPipeline of(int drawKind) {
            // Halving the draw kind gives the mesh type, and an even draw kind means a solid tile.
            // Example: draw kind 4 is a solid textured tile, and draw kind 1 is a non-solid rough
            // tile.
            int kind = drawKind / 2;
            if (drawKind % 2 == 0 && skipSolid) {
                return null;
            }
            // A solid variant is used only when the array exists and holds a compiled pipeline for
            // that mesh type. Otherwise the draw falls through to the regular pipeline.
            if (drawKind % 2 == 0 && solid != null && solid[kind] != null) {
                return solid[kind];
            }
            // A null result here, such as detail or textured in the rough-only passes, makes
            // drawAll skip the mesh.
            return kind == KIND_ROUGH ? rough
                    : kind == KIND_DETAIL ? detail
                    : textured;
        }
    }

    /** Blur width for a smoothing step; zero when off. */
    private static float blurWidth(int step) {
        // Each step doubles the width, starting at 0.04 for step 1. Example: step 3 gives 0.02 * 8
        // = 0.16.
        return step > 0 ? 0.02F * (1 << step) : 0.0F;
    }

    /** Draw kind first, then nearest first. */
    private static final Comparator<TileMesh> DRAW_ORDER = Comparator
            .comparingInt(LodRenderer::drawKind)
            .thenComparingDouble(mesh -> mesh.sortDistance);

    /** {@link Pipelines} index of each mesh type. */
    private static final int KIND_ROUGH = 0;
    /**
     * Also used as an index into Pipelines.solid, whose three slots follow the same order.
     */
    private static final int KIND_DETAIL = 1;
    /**
     * Textured detail meshes sort after untextured detail meshes, because drawKind puts the mesh
     * type first.
     */
    private static final int KIND_TEXTURED = 2;

    /** The mesh type times two, plus one for non-solid tiles. */
    private static int drawKind(TileMesh mesh) {
        // Draw kinds run from 0 to 5. Example: a solid rough tile is 0, and a non-solid textured
        // tile is 2 * 2 + 1 = 5. Sorting by this value places solid tiles before non-solid ones of
        // the same type.
        int kind = !mesh.detail ? KIND_ROUGH : mesh.textured ? KIND_TEXTURED : KIND_DETAIL;
        return kind * 2 + (mesh.solid ? 0 : 1);
    }

    /** Whether a tile can use the solid pipelines: outside the End, no clipped chunks, water or cutouts, rough
     * tiles outside the mask radius, and nothing discarded or faded by the tile's radii. */
    private static boolean isSolid(
            TileMesh mesh,
            double camX,
            double camZ,
            boolean end,
            double maskRadius) {
        // End tiles and tiles with clipped chunks are never solid. Detail tiles with water, and
        // textured detail tiles with cutouts, are not solid either.
        if (end || mesh.clippedChunks != null
                || mesh.detail && (mesh.hasWater || mesh.textured && mesh.hasCutout)) {
            return false;
        }
        // Rough tiles centred closer than the mask radius stay non-solid, since the solid rough
        // pipeline has no chunk mask.
        if (!mesh.detail && mesh.pos.distanceTo(camX, camZ) < maskRadius) {
            return false;
        }
        // A tile whose distance is inside its positive discard radius has parts discarded, so it
        // cannot skip discard.
        if (mesh.discardRadius > 0.0F && mesh.pos.distanceTo(camX, camZ) < mesh.discardRadius) {
            return false;
        }
        // With a positive keep radius, the farthest corner must lie inside the radius minus the
        // fade width. Example: keep 512 and fade 32 allow up to 480, so a corner at 470 is solid
        // and one at 490 is not.
        return mesh.keepRadius <= 0.0F
                || mesh.pos.farthestDistanceTo(camX, camZ) <= mesh.keepRadius - mesh.fadeWidth;
    }

    /** Builds {@code mesh.frameRanges} from the segments whose face group and chunk are visible. Returns false
     * when nothing needs drawing. */
    private boolean frameRanges(
            TileMesh mesh,
            boolean edge,
            double minX,
            double minY,
            double minZ,
            double maxY
    ) {
        int[] segments = mesh.segments;
        // Each side of the tile holds this many chunk columns, and columns are numbered row by row
        // with c % side along X and c / side along Z.
        int side = mesh.chunksPerSide();
        int chunks = side * side;
        double size = mesh.pos.size();
        // Face groups that can face the camera.
        boolean[] groups = groupsSeen;
        // A face group is kept when some part of the box lies on the side it faces. For example,
        // up-facing faces need the box bottom below the camera (minY < 0), and north-facing faces
        // need the box to reach past the camera in Z (minZ + size > 0). GROUP_OTHER is always
        // kept.
        groups[TileMesh.GROUP_UP] = minY < 0.0;
        groups[TileMesh.GROUP_DOWN] = maxY > 0.0;
        groups[TileMesh.GROUP_NORTH] = minZ + size > 0.0;
        groups[TileMesh.GROUP_SOUTH] = minZ < 0.0;
        groups[TileMesh.GROUP_WEST] = minX + size > 0.0;
        groups[TileMesh.GROUP_EAST] = minX < 0.0;
        groups[TileMesh.GROUP_OTHER] = true;
        // With culling off, every face group is kept, though off-screen columns of edge tiles are
        // still culled.
        if (cullingOff) {
            Arrays.fill(groups, true);
        }
        // Records whether any group was dropped, so the fast path below can tell if rebuilding
        // ranges is needed.
        boolean anyGroupOff = false;
        for (boolean seen : groups) {
            anyGroupOff |= !seen;
        }
        // The scratch array only grows. Entries past the chunk count are ignored.
        if (onScreen.length < chunks) {
            onScreen = new boolean[chunks];
        }
        // Tiles wholly inside the frustum skip the per-column tests, so every column counts as on
        // screen and anyOn starts true for them.
        boolean anyOff = false;
        boolean anyOn = !edge;
        for (int c = 0; c < chunks; c++) {
            boolean on = true;
            if (edge) {
                // Tiles on the frustum edge test each chunk column.
                float x = (float) (minX + (c % side) * 16.0);
                float z = (float) (minZ + (c / side) * 16.0);
                // Each column is tested over the full vertical range of the tile.
                on = frustum.testAab(x, (float) minY, z, x + 16.0F, (float) maxY, z + 16.0F);
                anyOff |= !on;
                anyOn |= on;
            }
            onScreen[c] = on;
        }
        // No column on screen: the tile is dropped from this frame entirely.
        if (!anyOn) {
            return false;
        }
        // Nothing was culled, so frameRanges stays null and drawAll draws the tile's stored
        // drawRanges, or its whole index range.
        if (!anyOff && !anyGroupOff) {
            return true; // everything visible: the tile's own ranges stand
        }
        // Ranges are pairs of first index and index count. A tile without drawRanges is treated as
        // one range covering all its indices.
        int[] base = mesh.drawRanges != null ? mesh.drawRanges
                : new int[] { mesh.firstIndex, mesh.indexCount };
        // Scratch array for the culled ranges, sized from the input range pairs plus two slots per
        // segment. The filled part is copied out at the end.
        int[] ranges = new int[base.length + chunks * TileMesh.GROUPS * 2];
        int count = 0;
        // Segments are numbered group-major: segment s covers face group s / chunks and chunk
        // column s % chunks. segments[s] is its first quad and segments[s + 1] its end, so the
        // array must hold lastSegment + 1 entries.
        int lastSegment = chunks * TileMesh.GROUPS;
        for (int r = 0; r + 1 < base.length; r += 2) {
            int start = base[r];
            int stop = start + base[r + 1];
            // The search finds the segment holding the range start, measured in quads. Example:
            // with segments starting at 0, 10 and 25, index 90 is quad 15; the search returns -3,
            // and -(-3) - 2 gives segment 1, which covers quads 10 to 25.
            int found = Arrays.binarySearch(segments, 0, lastSegment, start / 6);
            int segment = found >= 0 ? found : Math.max(0, -found - 2);
            while (start < stop && segment < lastSegment) {
                // Segment bounds are in quads, so they are multiplied by 6 to compare them with
                // index positions.
                int pieceEnd = Math.min(stop, segments[segment + 1] * 6);
                if (pieceEnd > start) {
                    // A piece is kept only if both its face group and its chunk column survived.
                    // Otherwise its indices are skipped.
                    if (groups[segment / chunks] && onScreen[segment % chunks]) {
                        // Merge with the previous range when adjacent.
                        if (count > 0 && ranges[count - 2] + ranges[count - 1] == start) {
                            // Adjacent kept pieces merge into one draw. Example: a range of 0 + 60
                            // followed by a piece starting at 60 becomes one range of 0 with a
                            // larger count.
                            ranges[count - 1] += pieceEnd - start;
                        } else {
                            ranges[count++] = start;
                            ranges[count++] = pieceEnd - start;
                        }
                    }
                    // An empty segment (pieceEnd not past start) leaves start unchanged and only
                    // advances the segment.
                    start = Math.max(start, pieceEnd);
                }
                segment++;
            }
        }
        // Trimmed to the filled length, so drawAll's loop over pairs sees only real ranges.
        mesh.frameRanges = Arrays.copyOf(ranges, count);
        // A tile whose segments were all culled is still kept when it has clipped chunks, because
        // those are drawn separately with their own transforms.
        return count > 0 || mesh.clippedChunks != null;
    }

    /**
     * Draws one pass over a sorted mesh list, choosing each mesh's pipeline through Pipelines.of.
     * transforms[i] must belong to meshes.get(i), and clippedFirst and clippedCount must come from
     * the Frame built over that same list and order.
     */
    private void drawAll(
            RenderPass pass,
            List<TileMesh> meshes,
            GpuBufferSlice[] transforms,
            int[] clippedFirst,
            int[] clippedCount,
            GpuBuffer roughIndices,
            @Nullable GpuBuffer quadIndices,
            Pipelines pipelines
    ) {
        // bound holds the draw kind whose pipeline and buffers are set. Because the list is sorted
        // by kind, each kind is bound once, whether the list is walked forward or in reverse.
        int bound = -1;
        int count = meshes.size();
        // Water-only passes draw in reverse order, farthest first.
        for (int n = 0; n < count; n++) {
            // Water passes walk the sorted list backwards, so textured water tiles are drawn
            // farthest first for blending.
            int i = pipelines.waterOnly() ? count - 1 - n : n;
            TileMesh mesh = meshes.get(i);
            int kind = drawKind(mesh);
            CompiledRenderPipeline pipeline = pipelines.of(kind);
            // A mesh is skipped when its kind has no pipeline here, when it is a detail mesh
            // without quad indices, when a water pass meets a tile without water, or when a fade
            // pass meets a tile with no fade width.
            if (pipeline == null
                    || mesh.detail && quadIndices == null
                    || pipelines.waterOnly() && !mesh.hasWater
                    || pipelines.fadeOnly() && mesh.fadeWidth <= 0.0F) {
                continue;
            }
            // A kind change sets the pipeline and the index buffer. Detail meshes use the INT quad
            // indices and rough meshes the SHORT rough indices.
            if (bound != kind) {
                pass.setPipeline(pipeline);
                if (mesh.detail) {
                    pass.setIndexBuffer(quadIndices, IndexType.INT);
                } else {
                    pass.setIndexBuffer(roughIndices, IndexType.SHORT);
                }
                // The solid rough pipeline has no chunk mask.
                boolean solidRough = pipelines.solid() != null && pipeline == pipelines.solid()[KIND_ROUGH];
                // The chunk mask is bound for rough pipelines other than the solid rough one, and
                // only when this frame's upload succeeded.
                if (!mesh.detail && !solidRough && frameChunkMask != null) {
                    pass.setUniform("ChunkMask", frameChunkMask);
                }
                // The block atlas is bound once per kind switch, for textured meshes in passes
                // that ask for it.
                if (mesh.textured && pipelines.bindAtlas()) {
                    GpuTextureView atlas = Minecraft.getInstance().getTextureManager()
                            .getTexture(TextureAtlas.LOCATION_BLOCKS)
                            .getTextureView();
                    pass.setUniform("Sampler0", atlas, atlasSampler());
                }
                // Recorded after binding, so every later mesh of the same kind reuses these
                // bindings.
                bound = kind;
            }
            // The transform is set for each mesh, even when the pipeline stays bound.
            pass.setUniform("DynamicTransforms", transforms[i]);
            // Each tile has its own vertex slice, while the index buffers are shared.
            pass.setVertexBuffer(0, mesh.vertexSlice());
            // The under-detail pass draws a fixed leading index range of each rough tile.
            if (pipelines.skipSolid() && !mesh.detail) {
                // In the under-detail pass each rough tile draws the first SURFACE_INDEX_COUNT
                // indices from index 0. Its frame ranges and clipped chunks are not drawn in this
                // pass.
                pass.drawIndexed(TileMeshBuilder.SURFACE_INDEX_COUNT, 1, 0, 0, 0);
                if (PerfLog.ON) {
                    PerfLog.draw(TileMeshBuilder.SURFACE_INDEX_COUNT);
                }
                continue;
            }
            // Culled frame ranges take precedence over the tile's stored ranges. Both are pairs of
            // first index and count.
            int[] ranges = mesh.frameRanges != null ? mesh.frameRanges : mesh.drawRanges;
            if (ranges == null) {
                // A tile with no ranges draws its whole index span in one call.
                pass.drawIndexed(mesh.indexCount, 1, mesh.firstIndex, 0, 0);
                if (PerfLog.ON) {
                    PerfLog.draw(mesh.indexCount);
                }
            } else {
                for (int r = 0; r + 1 < ranges.length; r += 2) {
                    // One draw per remaining range, using the same transform.
                    pass.drawIndexed(ranges[r + 1], 1, ranges[r], 0, 0);
                    if (PerfLog.ON) {
                        PerfLog.draw(ranges[r + 1]);
                    }
                }
            }
            // Each clipped chunk draws its index range with its own transform.
            int[] clipped = mesh.clippedChunks;
            // Clipped chunk c draws clipped[c * 4 + 1] indices from clipped[c * 4], with the
            // transform stored at clippedFirst[i] + c. The loop is bounded by both the recorded
            // transform count and the array length.
            if (clipped != null) {
                for (int c = 0; c < clippedCount[i]
                                && (c * 4 + 1) < clipped.length; c++) {
                    pass.setUniform("DynamicTransforms", transforms[clippedFirst[i] + c]);
                    pass.drawIndexed(clipped[c * 4 + 1], 1, clipped[c * 4], 0, 0);
                    if (PerfLog.ON) {
                        PerfLog.draw(clipped[c * 4 + 1]);
                    }
                }
            }
        }
    }

    /** Uploads the chunk mask into the next ring slot: a 16-byte header (camera offset from the mask origin,
     * half size or -1 when empty, reach), followed by the mask values when this slot does not hold the
     * current version yet. */
    private @Nullable GpuBuffer uploadChunkMask(double camX, double camZ) {
        // The mask values, the half size, the origin in chunks and the reach all come from one
        // ChunkMask snapshot taken per frame.
        LodManager.ChunkMask chunkMask = manager.chunkMask();
        int[] mask = chunkMask.values();
        int half = chunkMask.half();
        // Four header ints plus the values, at least one value, in bytes. Example: 100 values need
        // (4 + 100) * 4 = 416 bytes.
        int size = (4 + Math.max(mask.length, 1)) * 4;
        try {
            // A mask that no longer fits replaces the whole ring. The new capacity is at least
            // 68660 bytes, so small masks do not force repeated rebuilds.
            if (chunkMaskBuffer == null || chunkMaskBuffer.size() < size) {
                if (chunkMaskBuffer != null) {
                    chunkMaskBuffer.close();
                }
                int capacity = Math.max(size, 68660);
                chunkMaskBuffer = new MappableRingBuffer(() -> "FarPlane chunk mask", 258, capacity);
                // A fresh ring holds no values yet, so every version is reset to -1 and the next
                // write to each slot includes the values.
                Arrays.fill(chunkMaskVersions, -1);
                chunkMaskSlot = 0;
            }
            // Each frame writes into the next buffer of the ring, and chunkMaskSlot is advanced in
            // step with it.
            chunkMaskBuffer.rotate();
            chunkMaskSlot = (chunkMaskSlot + 1) % CHUNK_MASK_SLOTS;
            GpuBuffer buffer = chunkMaskBuffer.currentBuffer();
            // The values are rewritten only when this slot holds an older version. Otherwise only
            // the 16-byte header is mapped and refreshed.
            boolean writeValues = chunkMaskVersions[chunkMaskSlot] != chunkMask.version();
            try (GpuBufferSlice.MappedView view = buffer.slice(0, writeValues ? size : 16).map(false, true)) {
                // Native byte order, so the ints and float bits are stored as the GPU side reads
                // them.
                ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
                // The camera offset from the mask origin, in blocks. The origin is in chunks,
                // hence the factor of 16. Example: camX 1000 with originX 50 gives 1000 - 800 =
                // 200.
                data.putInt(Float.floatToIntBits((float) (camX - chunkMask.originX() * 16.0)));
                data.putInt(Float.floatToIntBits((float) (camZ - chunkMask.originZ() * 16.0)));
                // A half size of -1 flags an empty mask.
                data.putInt(mask.length == 0 ? -1 : half);
                data.putInt(Float.floatToIntBits(chunkMask.reach()));
                if (writeValues) {
                    // The int view starts at the current position, right after the 16-byte header,
                    // and keeps the native order.
                    data.asIntBuffer().put(mask);
                }
            }
            // Recorded only after the write finished without an exception.
            chunkMaskVersions[chunkMaskSlot] = chunkMask.version();
            return buffer;
        } catch (RuntimeException e) {
            // After a failure every version is reset, so the next successful upload rewrites all
            // values. The null return leaves the ChunkMask uniform unbound this frame.
            LOGGER.error("FarPlane could not write the chunk mask", e);
            Arrays.fill(chunkMaskVersions, -1);
            return null;
        }
    }

    /** Reused per-frame storage for the dynamic transforms. */
    private static final class Frame {
        /**
         * These pools grow on demand and are reused each frame, and the used counters below are
         * reset by begin.
         */
        private final List<Matrix4f> matrices = new ArrayList<>();
        private final List<Vector4f> vectors = new ArrayList<>();
        private final List<Vector3f> offsets = new ArrayList<>();
        /**
         * Number of pooled entries already handed out since begin.
         */
        private int usedMatrices;
        private int usedVectors;
        private int usedOffsets;
        /** The primary draw per mesh. */
        private DynamicGpuData.Transform[] own = new DynamicGpuData.Transform[0];
        /** Transforms of the clipped-chunk draws, uploaded after all primary ones. */
        private final List<DynamicGpuData.Transform> clipped = new ArrayList<>();
        /** Reused upload array: primary draws followed by the clipped ones. */
        private DynamicGpuData.Transform @Nullable [] all;
        /** First upload slot of each tile's clipped draws; meaningful while its count is non-zero. */
        int[] clippedFirst = new int[0];
        /**
         * Number of clipped transforms added per tile since begin. drawAll reads it together with
         * clippedFirst.
         */
        int[] clippedCount = new int[0];
        /**
         * Primary slot count for the current set. Clipped transforms are uploaded starting at this
         * index.
         */
        private int tiles;

        /**
         * Must be called before the transforms of each pass are built. It rewinds the pools, so
         * objects returned earlier are reused from here on.
         */
        void begin(int tiles) {
            this.tiles = tiles;
            usedMatrices = 0;
            usedVectors = 0;
            usedOffsets = 0;
            clipped.clear();
            if (own.length < tiles) {
                // Growth at least doubles the arrays. clippedFirst and clippedCount are
                // reallocated together with own, so all three stay the same length.
                int size = Math.max(tiles, own.length * 2);
                own = new DynamicGpuData.Transform[size];
                clippedFirst = new int[size];
                clippedCount = new int[size];
            }
            // Only the counts of the slots in use are cleared. clippedFirst is left stale, because
            // it is read only while a count is non-zero.
            Arrays.fill(clippedCount, 0, tiles, 0);
        }

        /**
         * Returns a pooled matrix without resetting it, so callers call zero() or set() before
         * filling it.
         */
        Matrix4f matrix() {
            if (usedMatrices == matrices.size()) {
                matrices.add(new Matrix4f());
            }
            return matrices.get(usedMatrices++);
        }

        /**
         * Returns a pooled vector without resetting it. Callers set all four components.
         */
        Vector4f vector() {
            if (usedVectors == vectors.size()) {
                vectors.add(new Vector4f());
            }
            return vectors.get(usedVectors++);
        }

        /**
         * Hands out the next pooled offset vector, filled with the given values.
         */
        Vector3f offset(float x, float y, float z) {
            if (usedOffsets == offsets.size()) {
                offsets.add(new Vector3f());
            }
            return offsets.get(usedOffsets++).set(x, y, z);
        }

        /**
         * The tile's minimum X and Z corner relative to the camera, with Y at minus the camera
         * height. Mesh Y values are therefore in world coordinates.
         */
        Vector3f offset(TileMesh mesh, double camX, double camY, double camZ) {
            if (usedOffsets == offsets.size()) {
                offsets.add(new Vector3f());
            }
            return offsets.get(usedOffsets++).set(
                    (float) (mesh.pos.minX() - camX),
                    (float) -camY,
                    (float) (mesh.pos.minZ() - camZ));
        }

        /**
         * Each primary slot must be set before write, because write copies every slot from 0 to
         * tiles.
         */
        void set(int tile, DynamicGpuData.Transform transform) {
            own[tile] = transform;
        }

        /**
         * A tile's clipped transforms form a contiguous block only if they are added one after
         * another, as both passes do inside each tile's loop. The first one records the block's
         * upload slot.
         */
        void addClipped(int tile, DynamicGpuData.Transform transform) {
            if (clippedCount[tile] == 0) {
                clippedFirst[tile] = tiles + clipped.size();
            }
            clippedCount[tile]++;
            clipped.add(transform);
        }

        /**
         * Uploads the primary transforms and then the clipped ones in one writeTransforms call.
         * The returned slices are indexed in that same order.
         */
        GpuBufferSlice[] write() {
            int total = tiles + clipped.size();
            DynamicGpuData.Transform[] all = this.all;
            // The upload array is reused only when its length matches exactly, since
            // writeTransforms receives the whole array.
            if (all == null || all.length != total) {
                all = new DynamicGpuData.Transform[total];
                this.all = all;
            }
            System.arraycopy(own, 0, all, 0, tiles);
            for (int c = 0; c < clipped.size(); c++) {
                all[tiles + c] = clipped.get(c);
            }
            GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms().writeTransforms(all);
            // Drop the references once uploaded.
            Arrays.fill(all, null);
            // Only the used primary slots are cleared, which matches the range that was copied.
            Arrays.fill(own, 0, tiles, null);
            return slices;
        }
    }

    /**
     * Shared by the colour pass and the depth pass within a frame.
     */
    private final Frame frame = new Frame();
    /**
     * Shared modulator written each frame. All primary tile transforms of a frame reference this
     * one vector.
     */
    private final Vector4f modulator = new Vector4f();

    // Per-frame scratch for projection and culling.
    private final Matrix4f lodProjection = new Matrix4f();
    /**
     * Holds inverse(base) * bobbed projection for the current frame, or the identity before any
     * capture.
     */
    private final Matrix4f bobMatrix = new Matrix4f();
    /**
     * The culling projection multiplied by the view rotation, rebuilt every frame.
     */
    private final Matrix4f cullMatrix = new Matrix4f();
    /**
     * Reset from cullMatrix each frame. frameRanges also tests chunk columns against it.
     */
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Per-chunk-column visibility scratch. frameRanges enlarges it for tiles with more than 256
     * columns.
     */
    private boolean[] onScreen = new boolean[256];
    /**
     * Per-face-group visibility scratch, one entry per TileMesh group, rewritten for each
     * segmented tile.
     */
    private final boolean[] groupsSeen = new boolean[TileMesh.GROUPS];
    /**
     * Copied from PerfLog.occlusionOff() once per frame.
     */
    private boolean cullingOff;
    /**
     * Tiles that passed culling this frame, sorted by DRAW_ORDER before drawing.
     */
    private final List<TileMesh> visible = new ArrayList<>();
    /** The tiles whose depth is written for vanilla geometry to test against. */
    private final List<TileMesh> depthTiles = new ArrayList<>();

    /** Half-width of the world-floor quad. */
    private static final float FLOOR_EXTENT = 30_000_000.0F;
    /** Brightness factor applied to the water colour of the world floor. */
    private static final float FLOOR_SHADE = 0.39100003F;
    /**
     * Base value for the third parameter of clipped depth draws, from which each chunk's fourth
     * group value is subtracted.
     */
    private static final float CLIPPED_DEPTH = -1000.0F;

    /**
     * Read-only view of the stats line built in renderLod.
     */
    public String lastFrameStats() {
        return this.lastFrameStats;
    }

    /**
     * Returns the compiled pipeline, or null once any pipeline has failed. A single failure,
     * whether an exception or a null result, sets pipelineFailed. After that, this method returns
     * null for every pipeline and shouldRender stays false.
     */
    private @Nullable CompiledRenderPipeline compiledPipeline(RenderPipeline renderPipeline) {
        if (this.pipelineFailed) {
            return null;
        }

        CompiledRenderPipeline compiled = null;
        try {
            // Exceptions are caught and logged with the pipeline location, then handled the same
            // way as a null result.
            compiled = RenderSystem.getCompiledPipelineNullable(renderPipeline);
        } catch (RuntimeException e) {
            LOGGER.error("FarPlane LOD pipeline {} failed to load", renderPipeline.getLocation(), e);
        }

        // Logged once per failing call. After this, the early return above stops further lookups
        // and further messages.
        if (compiled == null) {
            LOGGER.error("FarPlane LOD shaders are not supported by this graphics driver, LOD terrain is disabled");
            this.pipelineFailed = true;
        }

        return compiled;
    }

    /** The shared index buffer of the rough meshes. */
    private GpuBuffer roughIndices() {
        // Built from TileMeshBuilder's index data and recreated only when it is missing or closed,
        // so every rough mesh shares the same index layout.
        if (this.roughIndices == null || this.roughIndices.isClosed()) {
            this.roughIndices = RenderSystem.getDevice()
                    .createBuffer(() -> "FarPlane LOD indices", 64, TileMeshBuilder.buildIndices());
        }
        return this.roughIndices;
    }

    /** The world-floor quad, tinted with the water colour at the camera and rebuilt when that colour changes. */
    private GpuBuffer worldFloor(Minecraft minecraft, double camX, double camY, double camZ) {
        // Default water colour when there is no level.
        int water = minecraft.level == null ? 0xFF3F76E4
                : ARGB.opaque(minecraft.level.getBiome(BlockPos.containing(camX, camY, camZ)).value().getWaterColor());
        // The biome water colour at the camera, made opaque, is dimmed by FLOOR_SHADE. Example: a
        // channel value of 200 becomes about 78.
        int color = ARGB.scaleRGB(water, FLOOR_SHADE);
        // The buffer is rebuilt only when it is missing or closed, or when the dimmed colour
        // differs from the one stored in floorColor.
        if (this.floorVertices == null || this.floorVertices.isClosed() || this.floorColor != color) {
            // Four vertices of the POSITION_COLOR layout, each three position floats followed by
            // four colour bytes.
            ByteBuffer data = ByteBuffer.allocateDirect(4 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())
                    .order(ByteOrder.nativeOrder());
            // Corner pairs of X and Z at plus or minus FLOOR_EXTENT. They are walked in a fixed
            // order that matches the quad indices 0, 1, 2 and 0, 2, 3.
            float[] corners = {
                    -FLOOR_EXTENT, -FLOOR_EXTENT,
                    -FLOOR_EXTENT, FLOOR_EXTENT,
                    FLOOR_EXTENT, FLOOR_EXTENT,
                    FLOOR_EXTENT, -FLOOR_EXTENT };
            for (int c = 0; c < corners.length; c += 2) {
                // The quad lies at Y 0. Its transform offset then lowers it to the level's minimum
                // Y relative to the camera.
                data.putFloat(corners[c]).putFloat(0.0F).putFloat(corners[c + 1]);
                data.put((byte) ARGB.red(color)).put((byte) ARGB.green(color)).put((byte) ARGB.blue(color))
                        .put((byte) 0xFF);
            }
            // flip sets the limit to the bytes written, so createBuffer uploads exactly the four
            // vertices.
            data.flip();
            // The old buffer is closed before being replaced, so each rebuild releases it.
            if (this.floorVertices != null) {
                this.floorVertices.close();
            }
            this.floorVertices = RenderSystem.getDevice().createBuffer(() -> "FarPlane world floor", 32, data);
            // Recorded after the upload, so the next frame with the same colour reuses this
            // buffer.
            this.floorColor = color;
        }
        return this.floorVertices;
    }

    /** The shared quad index buffer: two triangles per four vertices. */
    private GpuBuffer quadIndices(int quads) {
        // Rebuilt when missing, when closed, or when a frame needs more quads than it covers.
        // Otherwise it is reused as is.
        if (this.quadIndices == null || this.quadIndices.isClosed() || this.quadIndexCapacity < quads) {
            // Grow geometrically, to at least 4096 quads.
            int capacity = Math.max(4096, Integer.highestOneBit(Math.max(1, quads - 1)) << 1);
            // The capacity is the smallest power of two that holds the requested quads, and never
            // below 4096. Example: 5000 quads takes highestOneBit(4999) = 4096, doubled to 8192.
            // The buffer holds six ints per quad, so 4096 quads take 98304 bytes.
            ByteBuffer data = ByteBuffer.allocateDirect(capacity * 6 * Integer.BYTES)
                    .order(ByteOrder.nativeOrder());
            // Quad q uses vertices 4q to 4q + 3, split into triangles (0, 1, 2) and (0, 2, 3)
            // relative to its first vertex.
            for (int quad = 0; quad < capacity; quad++) {
                int first = quad * 4;
                data.putInt(first).putInt(first + 1).putInt(first + 2);
                data.putInt(first).putInt(first + 2).putInt(first + 3);
            }
            data.flip();
            // The smaller buffer is closed before the larger one replaces it.
            if (this.quadIndices != null) {
                this.quadIndices.close();
            }
            this.quadIndices = RenderSystem.getDevice().createBuffer(
                    () -> "FarPlane detail quad indices", 64, data);
            // Stored in quads, the unit that renderLod's maxQuads and the check above use.
            this.quadIndexCapacity = capacity;
        }
        return this.quadIndices;
    }

    /** Nearest-filtered sampler for the block atlas, recreated when the anisotropy setting changes. */
    private GpuSampler atlasSampler() {
        Minecraft minecraft = Minecraft.getInstance();
        // Anisotropic filtering uses the options' maximum anisotropy value, and any other
        // filtering method uses 1.
        int anisotropy = minecraft.options.textureFiltering().get() == TextureFilteringMethod.ANISOTROPIC
                ? minecraft.options.maxAnisotropyValue()
                : 1;
        // Recreated only when the anisotropy level changes. The old sampler is closed first.
        if (this.atlasSampler == null || this.samplerAnisotropy != anisotropy) {
            if (this.atlasSampler != null) {
                this.atlasSampler.close();
            }
            // Nearest filtering for minification and magnification, with edge clamping on both
            // axes, so atlas texels are sampled unblended.
            this.atlasSampler = RenderSystem.getDevice().createSampler(
                    AddressMode.CLAMP_TO_EDGE,
                    AddressMode.CLAMP_TO_EDGE,
                    FilterMode.NEAREST,
                    FilterMode.NEAREST,
                    anisotropy,
                    OptionalDouble.empty()
            );
            // Recorded so the next call can tell whether the options have changed.
            this.samplerAnisotropy = anisotropy;
        }
        return this.atlasSampler;
    }

    /**
     * Releases every GPU resource this renderer owns and nulls each field. Each one is recreated
     * lazily if rendering continues afterwards.
     */
    public void close() {
        if (this.atlasSampler != null) {
            this.atlasSampler.close();
            this.atlasSampler = null;
        }
        if (this.roughIndices != null) {
            this.roughIndices.close();
            this.roughIndices = null;
        }
        if (this.quadIndices != null) {
            this.quadIndices.close();
            this.quadIndices = null;
        }
        if (this.floorVertices != null) {
            this.floorVertices.close();
            this.floorVertices = null;
        }
        if (this.projectionBuffer != null) {
            this.projectionBuffer.close();
            this.projectionBuffer = null;
        }
        if (this.chunkMaskBuffer != null) {
            this.chunkMaskBuffer.close();
            this.chunkMaskBuffer = null;
        }
    }
}
