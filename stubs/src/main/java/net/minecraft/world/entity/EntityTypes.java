// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Zombie;

public final class EntityTypes {
    public static final EntityType<WitherBoss> WITHER = new EntityType<>(WitherBoss::new);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>(Zombie::new);

    private EntityTypes() {}
}
