// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String id;

    public DataComponentType(String id) { this.id = id; }
    @Override public String toString() { return id; }
}
