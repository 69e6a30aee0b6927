package com.selvovia.auctions.model;

/**
 * Listing lifecycle states. At startup, stale PENDING rows are moved to RECOVERY.
 */
public enum AuctionStatus {
    /** Listing row created before the item is taken from the seller's hand. */
    PENDING,
    /** Stale pending listing held for staff review. */
    RECOVERY,
    ACTIVE,
    LOCKED,
    SOLD,
    CANCELLED,
    EXPIRED
}
