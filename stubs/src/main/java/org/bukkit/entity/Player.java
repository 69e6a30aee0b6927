// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {}
