package com.Cyritia.farplanetwocontinuation.server;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.Knot;

/**
 * Runs a probe inside the stand-in loader, where the mod's mixins are applied. The probe class is
 * loaded (with the game and the mod) through the loader's class loader, never by the test's own.
 */
final class Knotted {
    private Knotted() {
    }

    static void run(String probe, String method, Path world) throws Throwable {
        ClassLoader loader = Knot.launch(EnvType.SERVER);
        try {
            Class.forName(Knotted.class.getPackageName() + "." + probe, true, loader).getMethod(method, Path.class).invoke(null, world);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
