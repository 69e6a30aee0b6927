// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    /** Stacks onto similar items up to 64, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Takes the amounts from similar items; returns what was not found, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    InventoryHolder getHolder();
}
