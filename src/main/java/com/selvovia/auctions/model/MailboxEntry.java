/*
 * Immutable row for one item a player can claim, with its source auction, state and creation time.
 */
package com.selvovia.auctions.model;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record MailboxEntry(UUID id, UUID playerUuid, ItemStack item, UUID sourceAuction, String state, Instant createdAt) {}
