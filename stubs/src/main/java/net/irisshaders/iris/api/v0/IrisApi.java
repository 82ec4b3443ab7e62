// Stand-in for Iris's API: whether a shader pack is applied; the client start applies or removes one (the shaders line).
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    /** Applies a shader pack, or with false removes it. */
    public void setShaderPackInUse(boolean inUse) {
        shaderPackInUse = inUse;
    }
}
