// Stand-in for Fabric Loader's server launcher: launches the loader for the server side, then the dedicated server through it.
package net.fabricmc.loader.impl.launch.knot;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.Knot;

public final class KnotServer {
    private KnotServer() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = Knot.launch(EnvType.SERVER);
        try {
            Class.forName("net.minecraft.server.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
