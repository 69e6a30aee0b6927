/*
 * Immutable listing row with seller and buyer, the item with its material, amount and price,
 * status, creation and expiry times, and purchase lock token.
 */
package com.selvovia.auctions.model;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record Auction(UUID id, UUID sellerUuid, String sellerName, ItemStack item, String material, int amount, double price, AuctionStatus status, Instant createdAt, Instant expiresAt, UUID buyerUuid, String buyerName, String lockToken) {}
