// Stand-in for Minecraft's FogData: one frame's fog distances in blocks, open to changes before they are uploaded.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
