// Stand-in for Minecraft's BlockStateModelSet: the baked model of every block state, baked on first request.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private final Function<BlockState, BlockStateModel> baker;
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModelSet(Function<BlockState, BlockStateModel> baker) {
        this.baker = baker;
    }

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, baker);
    }
}
