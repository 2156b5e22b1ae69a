// Stand-in for Fabric API, written from Forever Bank's calls.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(AfterDeath.class);

    @FunctionalInterface public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource source); }

    private ServerLivingEntityEvents() {}
}
