// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    private static DamageSource of(String id, Entity by) {
        return new DamageSource(new Holder<>(new DamageType(id), "minecraft:" + id), by);
    }

    public DamageSource lava() { return of("lava", null); }
    public DamageSource genericKill() { return of("generic_kill", null); }
    public DamageSource playerAttack(Player p) { return of("player_attack", p); }
}
