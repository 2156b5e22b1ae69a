// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected final float maxHealth;
    protected float health;
    private int invulnerableTime;

    protected LivingEntity(Level level, float maxHealth) {
        super(level);
        this.maxHealth = maxHealth;
        health = maxHealth;
    }

    public boolean isDeadOrDying() { return health <= 0; }
    public void setInvulnerableTime(int t) { invulnerableTime = t; }

    /** A hit during the hurt cooldown is ignored; a lethal one kills. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Nothing here counts invulnerableTime down, so later hits fail until it is reset; the
        // game ticks it down and lets a bigger hit through for the difference.
        if (isDeadOrDying() || invulnerableTime > 0) return false;
        health -= amount;
        invulnerableTime = 10;
        if (health <= 0) die(source);
        return true;
    }

    /** Fabric API hooks AFTER_DEATH in here. */
    public void die(DamageSource source) {
        health = 0;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        discard();
    }
}
