// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
