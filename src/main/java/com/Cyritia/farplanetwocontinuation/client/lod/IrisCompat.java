/*
 * Detects once, at class load, whether Iris is loaded, and resolves its public API's getInstance
 * and isShaderPackInUse as method handles; shadersActive then invokes them on each query. Any
 * lookup failure leaves both handles null, so every later query answers false.
 */
package com.Cyritia.farplanetwocontinuation.client.lod;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Asks Iris whether a shader pack is applied. Iris's API is reached by reflection, so the mod
 * runs without Iris installed.
 */
final class IrisCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final @Nullable MethodHandle GET_INSTANCE;
    private static final @Nullable MethodHandle SHADER_PACK_IN_USE;

    static {
        MethodHandle getInstance = null;
        MethodHandle inUse = null;
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                getInstance = lookup.findStatic(api, "getInstance", MethodType.methodType(api));
                inUse = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class));
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.warn("FarPlane could not find Iris's API; shader packs will not turn the LOD terrain off", e);
                // Both handles are reset together so that a half-found API, such as getInstance
                // without isShaderPackInUse, is never used.
                getInstance = null;
                inUse = null;
            }
        }
        GET_INSTANCE = getInstance;
        SHADER_PACK_IN_USE = inUse;
    }

    private IrisCompat() {
    }

    /** Whether a shader pack is currently applied; false when Iris is absent or its API changed. */
    static boolean shadersActive() {
        if (GET_INSTANCE == null || SHADER_PACK_IN_USE == null) {
            return false;
        }
        try {
            Object api = GET_INSTANCE.invoke();
            // A null instance counts as no shader pack; the cast unboxes the handle's boolean
            // result.
            return api != null && (boolean) SHADER_PACK_IN_USE.invoke(api);
        } catch (Throwable ignored) {
            // Any failure during invocation, errors included, is treated as no shader pack rather
            // than passed to the caller.
            return false;
        }
    }
}
