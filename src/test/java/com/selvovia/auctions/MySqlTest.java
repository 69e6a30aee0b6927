/*
 * Lists, buys and claims with the plug-in pointed at a MySQL-protocol server instead of SQLite, by
 * editing database.yml before start. Results are read only from messages, because TestServer.sql
 * reads the SQLite file.
 */
package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the MariaDB that .ci/run starts (database forgeauctions_test, user forgeauctions);
 * outside CI the test is skipped when no server listens on 127.0.0.1:3306.
 */
class MySqlTest {
    @TempDir
    Path dir;

    @Test
    void sellBuyAndClaimOnMySql() throws Exception {
        // The test is skipped, not failed, when no database can be reached.
        assumeTrue(System.getenv("CI") != null || listening());
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/forgeauctions_test", "forgeauctions", "forgeauctions-test");
             Statement statement = connection.createStatement()) {
            // Dropping the plug-in's seven tables makes each run start from the schema the plug-in
            // creates.
            statement.execute("DROP TABLE IF EXISTS auctions, mailbox, payouts, transactions, watchlist, discord_links, discord_link_codes");
        }
        try (TestServer server = new TestServer(dir)) {
            server.edit("database.yml", "type: SQLITE", "type: MYSQL").edit("database.yml", "database: forgeauctions", "database: forgeauctions_test")
                    .edit("database.yml", "username: root", "username: forgeauctions").edit("database.yml", "password: \"\"", "password: forgeauctions-test").start();
            server.run("join Alice", "join Bob", "money Bob 20", "give Alice DIAMOND 4");
            assertTrue(server.run("Alice /ah sell 20").contains("[Alice] Listed for 20.00 $."));
            String bought = server.run("Bob /ah", "click Bob 0");
            // The seller receives 19 of the 20 paid, the same 5 per cent cut as 95 of 100 in the
            // trading tests.
            assertTrue(bought.contains("[Bob] You bought DIAMOND for 20.00 $.") && bought.contains("[Alice] One of your listings sold. You received 19.00 $."));
            assertTrue(server.run("Bob /ah mailbox", "click Bob 0").contains("[Bob] Item claimed."));
            assertTrue(server.run("inv Bob").contains("0: DIAMOND x4"));
            assertTrue(server.run("/ah stats").contains("Active: 0 • Sold: 1"));
        }
    }

    private static boolean listening() {
        // Any failure to connect counts as not listening, and a socket that does connect is closed
        // at once.
        try (Socket socket = new Socket("127.0.0.1", 3306)) {
            return true;
        } catch (Exception closed) {
            return false;
        }
    }
}
