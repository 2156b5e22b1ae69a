// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.entity;

import java.util.function.Function;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final Function<Level, T> factory;

    public EntityType(Function<Level, T> factory) { this.factory = factory; }
    /**
     * Ignores the reason; the game's create may return null.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory.apply(level); }
}
