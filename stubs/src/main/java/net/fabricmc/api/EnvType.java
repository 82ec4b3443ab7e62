// Stand-in for Fabric Loader's EnvType: the side a launch runs, client or dedicated server.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
