// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** An AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
