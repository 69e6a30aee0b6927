// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInInventory;
import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {}

    public static void setServer(StandInServer value) { server = value; }
    public static PluginManager getPluginManager() { return server; }
    public static BukkitScheduler getScheduler() { return server; }
    public static ServicesManager getServicesManager() { return server; }
    public static String getVersion() { return "stand-in 1.21.1 (MC: 1.21.1)"; }
    public static Player getPlayer(UUID id) { return server.onlinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.offlinePlayer(id); }

    /**
     * Any size is accepted here, while Paper rejects a size that is not a multiple of 9 or that
     * exceeds 54.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StandInInventory(holder, size, title);
    }
}
