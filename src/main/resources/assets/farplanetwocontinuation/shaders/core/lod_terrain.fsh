#version 330 core

// FarPlane LOD terrain, fragment side. Defines (set by LodRenderer's pipelines):
//   ROUGH / TEXTURED / neither  rough tiles, textured detail, coloured detail and the world floor
//   FLOATING      End islands: cut at the island rim
//   UNDER_DETAIL  rough backdrop under the detail ring: no radius or mask cut, only within the under radius
//                 (the detail water drawn in that pass is treated as in WATER_PASS)
//   NO_DISCARD    solid tiles: nothing is discarded
//   WATER_PASS    only the water faces of textured detail; other passes leave them out
//   FADE_PASS     only the fading rim of detail tiles, alpha ramping to 0 at the keep radius
//   DEPTH_ONLY    depth written with vanilla's projection; radii come from ColorModulator

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    // Per-tile parameters: [0][0] discard radius, [1][1] keep radius, [1][3] fade width, [2][1] under radius,
    // [2][2] depth priority, [3].rgb fog colour without sky, [3][3] haze (1 with sky, 0 without).
    mat4 TextureMat;
};

layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
    float FogSkyEnd;
    float FogCloudEnd;
};

#if defined(ROUGH) && !defined(NO_DISCARD)
// LodManager.ChunkMask: texels 0 and 1 the camera minus the grid's centre chunk corner (float bits), 2 the half
// size (-1 when empty), 3 the reach (float bits), then one flag set per chunk, x + z * (2 * half + 1).
uniform isamplerBuffer ChunkMask;
#endif
#if defined(TEXTURED) && !defined(DEPTH_ONLY)
uniform sampler2D Sampler0;
#endif

in vec3 relPos;
in vec4 vertexColor;
in vec3 waterColor;
in float coastField;
in vec2 texCoord0;
flat in int faceFlags;

out vec4 fragColor;

float linearFog(float distance, float start, float end) {
    return distance <= start ? 0.0 : distance >= end ? 1.0 : (distance - start) / (end - start);
}

#if defined(ROUGH) && !defined(NO_DISCARD)
int chunkFlags(vec2 pos) {
    int halfSize = texelFetch(ChunkMask, 2).r;
    if (halfSize < 0) {
        return 0;
    }
    vec2 camera = vec2(intBitsToFloat(texelFetch(ChunkMask, 0).r), intBitsToFloat(texelFetch(ChunkMask, 1).r));
    ivec2 chunk = ivec2(floor((pos + camera) / 16.0)) + halfSize;
    int side = 2 * halfSize + 1;
    if (any(lessThan(chunk, ivec2(0))) || any(greaterThanEqual(chunk, ivec2(side)))) {
        return 0;
    }
    return texelFetch(ChunkMask, 4 + chunk.x + chunk.y * side).r;
}
#endif

void main() {
    float horizontal = length(relPos.xz);
#ifdef DEPTH_ONLY
    // A negative discard radius marks a clipped chunk's parameters: no radius cut then.
    float discardRadius = ColorModulator.z;
    float keepRadius = ColorModulator.z < 0.0 ? 0.0 : ColorModulator.w;
    float fadeWidth = 0.0;
#else
    float discardRadius = TextureMat[0][0];
    float keepRadius = TextureMat[1][1];
    float fadeWidth = TextureMat[1][3];
#endif
    vec4 color = vec4(vertexColor.rgb, 1.0);

#ifdef ROUGH
#ifndef NO_DISCARD
    if (vertexColor.a < 0.5 / 255.0) {
        discard;
    }
#ifdef FLOATING
    if (coastField < 0.0) {
        discard;
    }
#endif
#ifdef UNDER_DETAIL
    if (horizontal > TextureMat[2][1]) {
        discard;
    }
#else
    // Drawn by vanilla or the detail ring: cut where their interior lies.
    int flags = chunkFlags(relPos.xz);
    if (horizontal < discardRadius || (flags & 3) == 1 || (flags & 768) == 256) {
        discard;
    }
#endif
#endif
#ifndef FLOATING
    if (coastField > 0.0) {
        color.rgb = waterColor;
    }
#endif
#else
#ifdef TEXTURED
    int water = faceFlags & 2;
#ifndef DEPTH_ONLY
    color = (faceFlags & 4) != 0 ? vertexColor : vertexColor * texture(Sampler0, texCoord0);
    if ((faceFlags & 1) != 0 && color.a < 0.5) {
        discard;
    }
#endif
#ifdef WATER_PASS
    if (water == 0) {
        discard;
    }
#elif !defined(NO_DISCARD)
    if (water != 0 || color.a < 0.1) {
        discard;
    }
#endif
#endif
#ifndef NO_DISCARD
    if (horizontal < discardRadius) {
        discard;
    }
    if (keepRadius > 0.0) {
#ifdef FADE_PASS
        if (horizontal < keepRadius - fadeWidth || horizontal > keepRadius) {
            discard;
        }
        color.a *= (keepRadius - horizontal) / max(fadeWidth, 1.0);
#else
        if (horizontal > keepRadius - fadeWidth) {
            discard;
        }
#endif
    }
#endif
#ifndef WATER_PASS
#ifndef FADE_PASS
    color.a = 1.0;
#endif
#endif
#endif

#ifdef DEPTH_ONLY
    fragColor = color;
#else
    color.rgb *= ColorModulator.rgb;
    float fog = max(linearFog(length(relPos), FogEnvironmentalStart, FogEnvironmentalEnd),
            linearFog(max(horizontal, abs(relPos.y)), FogRenderDistanceStart, FogRenderDistanceEnd));
    vec3 fogColor = mix(TextureMat[3].rgb, FogColor.rgb, TextureMat[3][3]);
    fragColor = vec4(mix(color.rgb, fogColor, fog * FogColor.a), color.a);
#endif
}
