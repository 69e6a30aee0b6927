package com.selvovia.auctions.util;

import org.bukkit.inventory.ItemStack;

/**
 * Stores items in Paper's own byte format, which keeps every component of the item.
 */
public final class ItemCodec {
    private ItemCodec() {
    }

    public static byte[] encode(ItemStack item) {
        return item.serializeAsBytes();
    }

    public static ItemStack decode(byte[] bytes) {
        return ItemStack.deserializeBytes(bytes);
    }
}
