/*
 * Marks an inventory as an auction house page and carries its page number and slot-to-auction-id
 * map. The inventory is attached after creation because Bukkit.createInventory needs the holder
 * first.
 */
package com.selvovia.auctions.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AuctionMenuHolder implements InventoryHolder {
    private Inventory inventory;
    private final int page;
    private final Map<Integer, UUID> auctions = new HashMap<>();

    public AuctionMenuHolder(int page) {
        this.page = page;
    }

    public int page() {
        return page;
    }

    public Map<Integer, UUID> auctions() {
        return auctions;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
