// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity entity;

    public DamageSource(Holder<DamageType> type, Entity entity) { this.type = type; this.entity = entity; }
    public Holder<DamageType> typeHolder() { return type; }
    /** The entity that caused it, or null. */
    public Entity getEntity() { return entity; }
}
