/*
 * Plays trades through player lines and checks the printed messages, the balances from money
 * lines, and the rows in the SQLite file. Each test uses the default config unless config.yml is
 * edited before start or before a reload.
 */
package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Selling, buying, cancelling, payouts and listing limits, as players do them. */
class TradingTest {
    @TempDir
    Path dir;

    @Test
    void sellListsTheHandItemAndRefusesBadRequests() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice");
            // The empty hand is checked before the price.
            assertTrue(server.run("Alice /ah sell 100").contains("[Alice] Hold the item you want to sell in your main hand."));
            server.run("give Alice BEDROCK");
            // BEDROCK is refused as an item that cannot be sold.
            assertTrue(server.run("Alice /ah sell 100").contains("[Alice] This item cannot be sold"));
            server.run("give Alice DIAMOND 5");
            assertTrue(server.run("Alice /ah sell abc").contains("[Alice] That is not a valid number."));
            // Double would accept NaN, but PriceUtil rejects it as not a plain decimal, so it
            // counts as not a number.
            assertTrue(server.run("Alice /ah sell NaN").contains("[Alice] That is not a valid number."));
            String range = "[Alice] The price must be between 1.00 $ and 1,000,000,000,000.00 $.";
            assertTrue(server.run("Alice /ah sell 0.5").contains(range));
            // 1 followed by 400 zeros is a plain decimal but parses to infinity, so only the range
            // check can refuse it.
            assertTrue(server.run("Alice /ah sell 1" + "0".repeat(400)).contains(range));
            server.run("perm Alice forgeauctions.sell false");
            assertTrue(server.run("Alice /ah sell 100").contains("[Alice] You do not have permission to do that."));
            server.run("perm Alice forgeauctions.sell true");
            assertTrue(server.run("Alice /ah sell 100").contains("[Alice] Listed for 100.00 $."));
            assertFalse(server.run("inv Alice").contains("DIAMOND"));
            // The row keeps the whole held stack of 5 and stores the price as a double.
            assertEquals(List.of("ACTIVE DIAMOND 5 100.0"), server.sql("SELECT status||' '||material||' '||amount||' '||price FROM auctions"));
            server.run("give Alice DIAMOND 5");
            // Both lines are queued for the same tick: the sale takes the five held diamonds, and
            // the three given after it stay in slot 0.
            server.together("Alice /ah sell 100", "give Alice DIAMOND 3");
            assertTrue(server.run("inv Alice").contains("0: DIAMOND x3"));
        }
    }

    @Test
    void buyingMovesTheMoneyLessTaxAndMailsTheItem() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob", "money Bob 150", "give Alice DIAMOND 5", "Alice /ah sell 100", "Bob /ah");
            String out = server.run("click Bob 0");
            assertTrue(out.contains("[Bob] You bought DIAMOND for 100.00 $."));
            // The buyer pays the full 100 out of 150, and a 5 per cent cut leaves the seller 95.
            assertTrue(out.contains("[Alice] One of your listings sold. You received 95.00 $."));
            assertTrue(server.run("money Bob").contains("[Bob] balance: 50.00"));
            assertTrue(server.run("money Alice").contains("[Alice] balance: 95.00"));
            assertTrue(server.run("Bob /ah mailbox").contains("[Bob]   0: DIAMOND x5"));
            assertTrue(server.run("/ah stats").contains("[console] Auction House • Active: 0 • Sold: 1"));
        }
    }

    @Test
    void refusedPurchasesLeaveTheListingBuyable() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob", "join Carol", "money Bob 99", "money Carol 100", "give Alice DIAMOND", "Alice /ah sell 100");
            server.run("Alice /ah");
            assertTrue(server.run("click Alice 0").contains("[Alice] You cannot buy your own listing."));
            server.run("Bob /ah");
            // 99 is one short of the price, so the purchase is refused before anything moves.
            assertTrue(server.run("click Bob 0").contains("[Bob] You need 100.00 $ to buy this."));
            server.run("Bob /ah", "Carol /ah");
            assertTrue(server.run("click Carol 0").contains("[Carol] You bought DIAMOND"));
            // The second buyer's menu is stale, so the sold listing is refused and the balance
            // stays at 99.
            assertTrue(server.run("click Bob 0").contains("[Bob] This listing is no longer available."));
            assertTrue(server.run("money Bob").contains("[Bob] balance: 99.00"));
        }
    }

    @Test
    void shiftClickCancelsOnlyOnesOwnListing() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND 2", "Alice /ah sell 10", "Bob /ah");
            // A shift-click by anyone but the owner cancels nothing and gets the same answer as a
            // listing that is gone.
            assertTrue(server.run("click Bob 0 shift").contains("[Bob] This listing is no longer available."));
            server.run("Alice /ah");
            assertTrue(server.run("click Alice 0 shift").contains("[Alice] Listing cancelled. The item is in your mailbox."));
            assertEquals(List.of("CANCELLED"), server.sql("SELECT status FROM auctions"));
            assertTrue(server.run("Alice /ah mailbox").contains("[Alice]   0: DIAMOND x2"));
        }
    }

    @Test
    void payoutsLeftPendingArePaidOnJoin() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // A payout row queued for an offline player: 42.5 in state PENDING, keyed by the
            // player's offline UUID.
            server.sql("INSERT INTO payouts VALUES(?,?,42.5,NULL,'PENDING',0)", UUID.randomUUID().toString(), TestServer.uuid("Alice"));
            // Joining pays it out, credits the balance and marks the row PAID.
            assertTrue(server.run("join Alice").contains("[Alice] One of your listings sold. You received 42.50 $."));
            assertTrue(server.run("money Alice").contains("[Alice] balance: 42.50"));
            assertEquals(List.of("PAID"), server.sql("SELECT state FROM payouts"));
        }
    }

    @Test
    void listingLimitGroupsBypassAndCurrencyFormat() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.edit("config.yml", "default-listing-limit: 5", "default-listing-limit: 1").edit("config.yml", "%,.2f $", "%,.2f coins").start();
            server.run("join Alice", "give Alice STONE");
            // %,.2f groups thousands and keeps two decimals, so 1234.5 prints as 1,234.50.
            assertTrue(server.run("Alice /ah sell 1234.5").contains("[Alice] Listed for 1,234.50 coins."));
            server.run("give Alice STONE");
            assertTrue(server.run("Alice /ah sell 10").contains("[Alice] You already have the most listings you may have (1)."));
            // The vip limit group lifts the limit above 1.
            server.run("perm Alice forgeauctions.limit.vip");
            assertTrue(server.run("Alice /ah sell 10").contains("[Alice] Listed"));
            server.run("perm Alice forgeauctions.limit.vip false", "give Alice STONE");
            // Without vip, the limit of 1 applies again.
            assertTrue(server.run("Alice /ah sell 10").contains("(1)."));
            // The bypass permission ignores the limit altogether.
            server.run("perm Alice forgeauctions.bypass.limit");
            assertTrue(server.run("Alice /ah sell 10").contains("[Alice] Listed"));
            // %d cannot format a double, and the message that follows shows 10.00 with no unit, so
            // an unusable format falls back to two decimals.
            server.edit("config.yml", "%,.2f coins", "%d").run("/ah reload", "give Alice STONE");
            assertTrue(server.run("Alice /ah sell 10").contains("[Alice] Listed for 10.00."));
        }
    }
}
