#version 330 core

// FarPlane LOD terrain: one shader for every LodRenderer pipeline, switched by its defines.
//   ROUGH        rough tiles in ROUGH_FORMAT; else TEXTURED: detail in TEXTURED_FORMAT; else POSITION_COLOR
//                (untextured detail and the world floor).
//   DEPTH_ONLY   depth for vanilla: TextureMat holds vanilla's projection, ColorModulator the depth parameters.
//   FLOATING, UNDER_DETAIL, NO_DISCARD, WATER_PASS, FADE_PASS: see lod_terrain.fsh.

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;   // the camera's view rotation
    vec4 ColorModulator; // sky brightness; DEPTH_ONLY: push-in radius, depth convention, discard radius, keep radius
    vec3 ModelOffset;    // tile origin minus the camera in x and z, -camY in y
    mat4 TextureMat;     // per-tile parameters; DEPTH_ONLY: vanilla's projection
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

#ifdef ROUGH
in vec3 Position;    // x, z inside the tile, world y
in vec4 Color;       // land colour; a: sample code, 0 where there is no sample
in vec4 WaterColor;  // water colour; a: coast field, -15..1 over 0..1 (positive in water, on floating tiles on land)
in vec4 LandThird;
in vec4 WaterThird;
#elif defined(TEXTURED)
in ivec4 Position;   // x, z inside the tile, world y, in sixteenths of a block; w: flags 1 cut-out, 2 water, 4 flat colour
in vec4 Color;
in uvec2 UV0;        // block atlas coordinates in 1/65536
#else
in vec3 Position;
in vec4 Color;
#endif

out vec3 relPos;     // position relative to the camera, in blocks
out vec4 vertexColor;
out vec3 waterColor;
out float coastField;
out vec2 texCoord0;
flat out int faceFlags;

void main() {
    waterColor = vec3(0.0);
    coastField = -1.0;
    texCoord0 = vec2(0.0);
    faceFlags = 0;
#ifdef ROUGH
    relPos = Position + ModelOffset;
    waterColor = WaterColor.rgb;
    coastField = WaterColor.a * 16.0 - 15.0;
#elif defined(TEXTURED)
    relPos = vec3(Position.xyz) / 16.0 + ModelOffset;
    texCoord0 = vec2(UV0) / 65536.0;
    faceFlags = Position.w;
#else
    relPos = Position + ModelOffset;
#endif
    vertexColor = Color;
#ifdef DEPTH_ONLY
    gl_Position = TextureMat * ModelViewMat * vec4(relPos, 1.0);
#else
    gl_Position = ProjMat * ModelViewMat * vec4(relPos, 1.0);
    // Depth priority (1 for detail, above 1 for rough): reversed depth, so rough falls behind coincident detail.
    if (TextureMat[2][2] > 0.0) {
        gl_Position.z /= TextureMat[2][2];
    }
#endif
}
