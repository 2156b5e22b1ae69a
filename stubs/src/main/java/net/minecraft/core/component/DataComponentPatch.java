// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components a stack has beyond its item's defaults. */
public final class DataComponentPatch {
    final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    public boolean isEmpty() { return values.isEmpty(); }
    /**
     * Changes the patch in place; Minecraft's patch is immutable and made through a builder.
     */
    public <T> void set(DataComponentType<T> type, T value) { values.put(type, value); }
    @SuppressWarnings("unchecked") public <T> T get(DataComponentType<T> type) { return (T) values.get(type); }
    public DataComponentPatch copy() { DataComponentPatch p = new DataComponentPatch(); p.values.putAll(values); return p; }
    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
