// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class Entity {
    protected UUID uuid = UUID.randomUUID();
    protected final Level level;
    private double x, y, z;
    private boolean removed;

    protected Entity(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }
}
