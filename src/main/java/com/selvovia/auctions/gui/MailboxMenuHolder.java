/*
 * Marks an inventory as a mailbox menu and carries a slot-to-entry-id map. The inventory is
 * attached after creation, once createInventory has received this holder.
 */
package com.selvovia.auctions.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MailboxMenuHolder implements InventoryHolder {
    private Inventory inventory;
    private final Map<Integer, UUID> entries = new HashMap<>();

    public Map<Integer, UUID> entries() {
        return entries;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
