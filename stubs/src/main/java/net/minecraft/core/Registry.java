// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Ids to values and back. */
public final class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.parse(id);
        // A repeated id silently replaces the old entry here; Minecraft refuses duplicate keys.
        byId.put(key, value);
        byValue.put(value, key);
        return value;
    }

    public Identifier getKey(T value) { return byValue.get(value); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
}
