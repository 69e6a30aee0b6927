/*
 * Each test starts the plug-in in a fresh temporary folder through TestServer, feeds it console
 * and player lines with run, and checks the printed lines and the SQLite rows read with sql.
 * Config values are changed by editing files in the data folder, either before start or before a
 * reload. Tests that wait on timed work poll either the log with await or the database in a sleep
 * loop.
 */
package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enabling, recovery, reload, help, maintenance and safe mode. */
class AdminTest {
    /**
     * JUnit gives each test its own empty folder, so every server starts with default files and an
     * empty database.
     */
    @TempDir
    Path dir;

    @Test
    void enablesWithItsFilesAndTablesAndDisableClosesTheDatabase() throws Exception {
        // start blocks until the server is idle, so the default files and tables exist by the next
        // line.
        TestServer server = new TestServer(dir).start();
        for (String file : List.of("config.yml", "database.yml", "discord.yml", "limits.yml", "blacklist.yml", "categories.yml",
                "gui/main.yml", "gui/mailbox.yml", "lang/en_US.yml", "lang/ru_RU.yml")) assertTrue(Files.exists(server.data.resolve(file)), file);
        // sqlite_master lists every table in the database file, and sorting by name keeps the
        // expected list independent of creation order.
        assertEquals(List.of("auctions", "discord_link_codes", "discord_links", "mailbox", "payouts", "transactions", "watchlist"),
                server.sql("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name"));
        assertTrue(server.run("/ah help").contains("[console] /ah sell <price> - Sell item in your main hand"));
        // Drags in the open auction menu are cancelled, so no item can be dragged in or out.
        assertTrue(server.run("join Alice", "Alice /ah", "drag Alice").contains("[Alice] drag cancelled"));
        // The write-ahead log exists while the plug-in holds its connection open. SQLite removes
        // it when the last connection closes, so its absence after close shows the database was
        // shut down.
        assertTrue(Files.exists(server.data.resolve("auctions.db-wal")));
        server.close();
        assertFalse(Files.exists(server.data.resolve("auctions.db-wal")));
    }

    @Test
    void enablesWithoutAnEconomyAndRefusesTrade() throws Exception {
        // The second constructor argument starts the server with no economy provider.
        try (TestServer server = new TestServer(dir, false).start()) {
            assertTrue(server.await("[WARNING] [ForgeAuctions] No Vault economy provider found.").contains("Browsing works"));
            // Without an economy, selling is refused while opening the menu still works.
            assertTrue(server.run("join Alice", "give Alice DIAMOND", "Alice /ah sell 10").contains("[Alice] No economy is available"));
            assertTrue(server.run("Alice /ah").contains("[Alice] opens menu: Auction House"));
        }
    }

    @Test
    void recoveryReviewsStalePendingListings() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice", "give Alice DIAMOND", "Alice /ah sell 10", "give Alice IRON_INGOT", "Alice /ah sell 10", "give Alice STONE", "Alice /ah sell 10");
        }
        try (TestServer server = new TestServer(dir)) {
            // The server is stopped here. Every listing becomes PENDING: the two with created_at 0
            // look long stale, while STONE's far-future created_at keeps it too recent for review,
            // so recovery moves just two.
            server.sql("UPDATE auctions SET status='PENDING', created_at=CASE material WHEN 'STONE' THEN 9e15 ELSE 0 END");
            server.start();
            server.await("Recovery: moved 2 ambiguous pending listings to RECOVERY review");
            // The review commands need operator rights.
            assertTrue(server.run("join Alice", "Alice /ah recovery").contains("[Alice] You do not have permission to do that."));
            String list = server.run("op Alice", "Alice /ah recovery");
            assertTrue(list.contains("[Alice] ForgeAuctions Recovery Review (2)") && list.contains("Alice • DIAMOND x1 • 10.00 $"));
            String diamond = server.sql("SELECT id FROM auctions WHERE material='DIAMOND'").get(0);
            String iron = server.sql("SELECT id FROM auctions WHERE material='IRON_INGOT'").get(0);
            // return sends the diamond back to the seller's mailbox and discard drops the iron.
            // Both leave the listing CANCELLED, and an entry resolved once cannot be resolved
            // again.
            assertTrue(server.run("Alice /ah recover " + diamond + " return").contains("[Alice] Recovery entry resolved."));
            assertTrue(server.run("Alice /ah recover " + iron + " discard").contains("[Alice] Recovery entry resolved."));
            assertTrue(server.run("Alice /ah recover " + iron + " return").contains("[Alice] Recovery entry not found."));
            // Only return and discard are accepted as actions, and the id must parse as a UUID.
            assertTrue(server.run("Alice /ah recover " + iron + " keep").contains("[Alice] Use return or discard."));
            assertTrue(server.run("Alice /ah recover nonsense return").contains("[Alice] Invalid UUID."));
            assertTrue(server.run("Alice /ah recovery").contains("No ambiguous pending listings."));
            // The two resolved entries are CANCELLED, and the STONE listing that recovery skipped
            // is still PENDING.
            assertEquals(List.of("CANCELLED", "CANCELLED", "PENDING"), server.sql("SELECT status FROM auctions ORDER BY status"));
            String mailbox = server.run("Alice /ah mailbox");
            // Only the returned diamond reaches the mailbox; the discarded iron leaves nothing, so
            // there is no slot 1.
            assertTrue(mailbox.contains("0: DIAMOND") && !mailbox.contains("1: "));
        }
    }

    @Test
    void reloadRereadsTheFilesForAdminsOnly() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // The menu title is changed on disk while the server runs, and the old title stays
            // until a reload.
            server.edit("gui/main.yml", "<gold>Auction House", "<gold>Market");
            assertTrue(server.run("join Alice", "Alice /ah reload").contains("[Alice] You do not have permission to do that."));
            assertTrue(server.run("Alice /ah").contains("opens menu: Auction House"));
            assertTrue(server.run("/ah reload").contains("[console] ForgeAuctions reloaded."));
            assertTrue(server.run("Alice /ah").contains("opens menu: Market"));
        }
    }

    @Test
    void helpAnswersUnknownWordsAndTabCompletionHidesAdminWords() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice");
            String help = server.run("Alice /ah help");
            assertTrue(help.contains("[Alice] ForgeAuctions v1.0.4") && help.contains("[Alice] /ah stats - Auction statistics") && !help.contains("reload"));
            // Any unknown subcommand prints the same text as help.
            assertEquals(help, server.run("Alice /ah whatever"));
            // Completion offers the subcommands that start with the typed prefix. The admin words
            // reload, recovery and recover are hidden until the player is op, and nothing is
            // offered for the price after sell.
            assertTrue(server.run("tab Alice /ah s").contains("[Alice] completions: [sell, search, stats]"));
            assertTrue(server.run("tab Alice /ah re").contains("[Alice] completions: []"));
            assertTrue(server.run("op Alice", "tab Alice /ah re").contains("[Alice] completions: [reload, recovery, recover]"));
            assertTrue(server.run("tab Alice /ah sell 1").contains("[Alice] completions: []"));
        }
    }

    @Test
    void maintenanceExpiresListingsAndReleasesStaleLocks() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // A duration of 0 makes each new listing due at once, and maintenance runs every 10 s
            // instead of 30.
            server.edit("config.yml", "default-duration-hours: 24", "default-duration-hours: 0").edit("config.yml", "expire-check-seconds: 30", "expire-check-seconds: 10").start();
            server.run("join Alice", "give Alice DIAMOND", "Alice /ah sell 10", "give Alice STONE", "Alice /ah sell 10");
            // This fakes a crashed purchase: a lock that expired long ago at 1, on a listing that
            // does not expire for a very long time. Maintenance should release the lock back to
            // ACTIVE rather than expire the listing.
            server.sql("UPDATE auctions SET status='LOCKED', lock_token='crashed', lock_expires=1, expires_at=9e15 WHERE material='STONE'");
            // Polls up to 300 times at 100 ms, 30 s in all, for a maintenance pass to expire the
            // diamond.
            for (int i = 0; i < 300 && !server.sql("SELECT status FROM auctions WHERE material='DIAMOND'").equals(List.of("EXPIRED")); i++) Thread.sleep(100);
            assertEquals(List.of("DIAMOND EXPIRED", "STONE ACTIVE"), server.sql("SELECT material||' '||status FROM auctions ORDER BY material"));
            String mailbox = server.run("Alice /ah mailbox");
            // Expiry mails the diamond back, while the released STONE is still listed and so is
            // not in the mailbox.
            assertTrue(mailbox.contains("0: DIAMOND") && !mailbox.contains("STONE"));
        }
    }

    @Test
    void safeModeStopsTradingAfterConsecutiveErrorsUntilReload() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.edit("config.yml", "max-consecutive-transaction-errors: 5", "max-consecutive-transaction-errors: 2").start();
            server.run("join Alice", "join Bob", "give Alice DIAMOND", "Alice /ah sell 10", "give Alice STONE", "Bob /ah");
            // Renaming the watchlist table away makes every watch command fail in the database.
            server.sql("ALTER TABLE watchlist RENAME TO moved");
            assertTrue(server.run("Alice /ah watch stone 5").contains("[Alice] Something went wrong."));
            // One failure stays under the limit of 2, so selling still works.
            assertFalse(server.run("Alice /ah sell 5").contains("safe mode"));
            server.run("give Alice STONE");
            // Two more failed watch commands bring the run of errors to the limit, and the plug-in
            // enters safe mode.
            server.run("Alice /ah watch stone 5", "Alice /ah watch stone 5");
            server.await("ForgeAuctions entered SAFE MODE");
            assertTrue(server.run("Alice /ah sell 5").contains("[Alice] The auction house is in safe mode"));
            // Purchases from a menu opened before safe mode are refused too.
            assertTrue(server.run("click Bob 0").contains("[Bob] The auction house is in safe mode"));
            server.sql("ALTER TABLE moved RENAME TO watchlist");
            // With the table restored, a reload leaves safe mode and trading resumes.
            server.run("/ah reload");
            assertTrue(server.run("Alice /ah sell 5").contains("[Alice] Listed for 5.00 $."));
        }
    }
}
