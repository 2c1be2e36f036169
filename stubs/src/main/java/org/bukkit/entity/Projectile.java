// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
