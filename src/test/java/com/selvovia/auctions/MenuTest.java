/*
 * Reads menus as TestServer prints them. Opening a menu prints its title and one line per filled
 * slot, with the item and its lore joined by |, and click lines press a slot. The tests check
 * layout, paging, mailbox claiming, search and watch notices.
 */
package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The auction and mailbox menus, search and watches. */
class MenuTest {
    @TempDir
    Path dir;

    @Test
    void ahOpensTheMenuWithListingLoreAndControls() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND 5", "Alice /ah sell 100");
            String id = server.sql("SELECT substr(id,1,8) FROM auctions").get(0);
            String menu = server.run("Bob /ah");
            assertTrue(menu.contains("[Bob] opens menu: Auction House"));
            // The listing sits in slot 0, and the default 24 h duration reads 23h 59m right after
            // listing.
            assertTrue(menu.contains("[Bob]   0: DIAMOND x5 |  | Seller: Alice | Price: 100.00 $ | Expires: 23h 59m | ID: " + id + " |  | Click to buy"));
            assertTrue(menu.contains("48: ARROW x1 \"Previous page\"") && menu.contains("49: CHEST x1 \"Mailbox\"")
                    && menu.contains("50: SUNFLOWER x1 \"Refresh\"") && menu.contains("53: ARROW x1 \"Next page\""));
            // The owner's own listing offers cancelling instead of buying.
            assertTrue(server.run("Alice /ah").contains("| Shift-click to cancel"));
            assertTrue(server.run("/ah").contains("[console] Only players can do that."));
        }
    }

    @Test
    void controlsPageThroughListingsAndNoItemMoves() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // With one listing per page, two listings take two pages.
            server.edit("config.yml", "page-size: 45", "page-size: 1").start();
            server.run("join Alice", "give Alice STONE", "Alice /ah sell 10", "give Alice DIAMOND", "Alice /ah sell 10");
            // Newest listing first: the diamond, listed second, leads the first page.
            assertTrue(server.run("Alice /ah").contains("0: DIAMOND"));
            String next = server.run("click Alice 53");
            assertTrue(next.contains("0: STONE") && !next.contains("DIAMOND"));
            // Pressing next on the last page raises no error, and the output ends with the menu's
            // last control.
            assertTrue(server.run("click Alice 53").endsWith("53: ARROW x1 \"Next page\""));
            server.run("click Alice 48");
            // Two previous-page clicks bring back the first page.
            assertTrue(server.run("click Alice 48").contains("0: DIAMOND"));
            assertTrue(server.run("click Alice 50").contains("0: DIAMOND"));
            assertTrue(server.run("drag Alice").contains("[Alice] drag cancelled"));
            assertTrue(server.run("click Alice 49").contains("[Alice] opens menu: Auction Mailbox"));
            assertTrue(server.run("drag Alice").contains("[Alice] drag cancelled"));
            assertTrue(server.run("click Alice 49").contains("[Alice] opens menu: Auction House"));
            // Clicking an empty slot and the player's own listing moves nothing into the
            // inventory.
            server.run("click Alice 10", "click Alice 0");
            assertEquals("[Alice] inventory: ", server.run("inv Alice"));
        }
    }

    @Test
    void mailboxClaimsIntoTheInventoryAndKeepsWhatDoesNotFit() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob", "money Bob 10", "give Alice DIAMOND 5", "Alice /ah sell 10", "Bob /ah", "click Bob 0");
            // 2304 stones make 36 stacks of 64, which leaves no room for the claim below.
            server.run("give Bob STONE 2304");
            assertTrue(server.run("Bob /ah expired").contains("[Bob]   0: DIAMOND x5"));
            // expired opens the mailbox too, and with no free room the claim is refused.
            assertTrue(server.run("click Bob 0").contains("[Bob] Your inventory is full. Make room and try again."));
            server.run("give Bob DIAMOND 62");
            // The next assertion shows slot 0 holding 62 diamonds. Adding the 5 claimed would make
            // 67, over a stack of 64, so the claim fails as a whole and nothing moves.
            assertTrue(server.run("click Bob 0").contains("[Bob] Your inventory is full."));
            assertTrue(server.run("inv Bob").startsWith("[Bob] inventory: 0: DIAMOND x62, 1: STONE x64"));
            server.run("give Bob STONE");
            server.run("give Bob DIAMOND");
            // The item is still waiting, and claim opens the same mailbox.
            assertTrue(server.run("Bob /ah claim").contains("[Bob]   0: DIAMOND x5"));
            String claim = server.run("click Bob 0");
            assertTrue(claim.contains("[Bob] Item claimed."));
            // After the claim the mailbox is reopened without the diamond.
            assertFalse(claim.substring(claim.lastIndexOf("opens menu")).contains("DIAMOND"));
            // Slot 0 then held one diamond, and 1 plus the 5 claimed gives the 6 seen.
            assertTrue(server.run("inv Bob").startsWith("[Bob] inventory: 0: DIAMOND x6, 1: STONE x64"));
            assertTrue(server.run("click Bob 49").contains("[Bob] opens menu: Auction House"));
        }
    }

    @Test
    void searchFiltersByMaterialOrSeller() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND", "Alice /ah sell 10", "give Bob IRON_INGOT", "Bob /ah sell 10",
                    "give Bob DIAMOND_SWORD", "Bob /ah sell 10");
            String diamonds = server.run("Alice /ah search diamond");
            // Search matches part of the material name, so diamond finds both DIAMOND and
            // DIAMOND_SWORD.
            assertTrue(diamonds.contains("DIAMOND x1") && diamonds.contains("DIAMOND_SWORD") && !diamonds.contains("IRON"));
            String bob = server.run("Alice /ah search BOB");
            // Seller names match regardless of case.
            assertTrue(bob.contains("IRON_INGOT") && bob.contains("DIAMOND_SWORD") && !bob.contains("DIAMOND x1"));
            assertFalse(server.run("Alice /ah search gold").contains(": GOLD"));
        }
    }

    @Test
    void watchMessagesWhenAListingIsAtOrUnderItsPrice() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "join Bob");
            assertTrue(server.run("Bob /ah watch cheese 60").contains("[Bob] Unknown material."));
            assertTrue(server.run("Bob /ah watch diamond 60").contains("[Bob] Watching DIAMOND at or below 60.00 $."));
            // 61 is above the watched 60, so the watcher hears nothing. A price equal to the limit
            // does trigger the notice.
            assertFalse(server.run("give Alice DIAMOND", "Alice /ah sell 61").contains("[Bob]"));
            assertTrue(server.run("give Alice DIAMOND", "Alice /ah sell 60").contains("[Bob] Watch: DIAMOND listed for 60.00 $ by Alice."));
        }
    }
}
