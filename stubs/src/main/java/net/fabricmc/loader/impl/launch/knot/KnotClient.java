// Stand-in for Fabric Loader's client launcher: launches the loader for the client side (the client starts on this thread), then the game client's Main through it.
package net.fabricmc.loader.impl.launch.knot;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.Knot;

public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = Knot.launch(EnvType.CLIENT);
        try {
            Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
