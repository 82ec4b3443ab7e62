// Stand-in for Fabric Loader's ModContainer: one mod found on the class path, as its fabric.mod.json describes it.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

/** A mod's id, its name, its entrypoint class names by key, and its mixin config files. */
public record ModContainer(String id, String name, Map<String, List<String>> entrypoints, List<String> mixinConfigs) {
}
