package com.Cyritia.farplanetwocontinuation.client.lod;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Optional Sodium integration: when Sodium is installed, its renderer can be asked whether a chunk
 * section is ready. The methods are resolved reflectively - if they can't be found, {@link #isActive()}
 * reports false.
 */
final class SodiumCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final @Nullable MethodHandle INSTANCE;
    private static final @Nullable MethodHandle IS_SECTION_READY;

    private SodiumCompat() {}

    static {
        MethodHandle instance = null;
        MethodHandle ready = null;
        // Sodium's classes are only named when the mod is loaded, so no lookup runs without it.
        if (FabricLoader.getInstance().isModLoaded("sodium")) {
            try {
                Class<?> renderer = Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer");
                // A public lookup can only resolve public members.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                instance = lookup.findStatic(renderer, "instanceNullable", MethodType.methodType(renderer));
                ready = lookup.findVirtual(renderer, "isSectionReady",
                        MethodType.methodType(boolean.class, int.class, int.class, int.class));
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.warn("FarPlane could not find Sodium's renderer; LOD terrain may show through Sodium chunks", e);
                // Both handles are cleared together, because a found instance method without
                // isSectionReady is of no use. This keeps isActive all-or-nothing.
                instance = null;
                ready = null;
            }
        }
        INSTANCE = instance;
        IS_SECTION_READY = ready;
    }

    static boolean isActive() {
        return INSTANCE != null && IS_SECTION_READY != null;
    }

    /** Sodium's renderer, or {@code null} when it is unavailable or the call fails. */
    static @Nullable Object renderer() {
        try {
            // Any failure thrown through the handle is caught and reported as null rather than
            // propagated.
            return INSTANCE == null ? null : (Object) INSTANCE.invoke();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether Sodium reports the section as ready; false on any failure. */
    static boolean isSectionReady(Object renderer, int sectionX, int sectionY, int sectionZ) {
        try {
            // If Sodium is absent the handle is null, and the resulting exception falls to the
            // catch and yields false.
            return (boolean) IS_SECTION_READY.invoke(renderer, sectionX, sectionY, sectionZ);
        } catch (Throwable t) {
            return false;
        }
    }
}
