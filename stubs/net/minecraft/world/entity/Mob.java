// Stand-in for Minecraft's net.minecraft.world.entity.Mob (not the real class): only what dev.mc3 calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends Entity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
