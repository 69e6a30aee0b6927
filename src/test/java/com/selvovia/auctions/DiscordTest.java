/*
 * Runs the Discord integration against local endpoints. A JDK HttpServer on the loopback address
 * receives webhook posts, and console lines starting with discord act as slash commands from a
 * Discord user id, with the replies printed to the log. discord.yml is edited before start to
 * switch each part on.
 */
package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Webhook notices to a listener on this machine, and the bot's slash commands through the stand-in. */
class DiscordTest {
    @TempDir
    Path dir;

    @Test
    void webhookPostsNewSoldAndCancelledListings() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 asks the system for a free port, and the hook URL in discord.yml is built from
        // the port actually bound.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Each posted JSON body is queued for the test, and the handler answers 204 with
            // length -1, which means no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        try (TestServer server = new TestServer(dir)) {
            server.edit("discord.yml", "enabled: false", "enabled: true")
                    .edit("discord.yml", "webhook-url: \"\"", "webhook-url: \"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\"").start();
            server.run("join Alice", "join Bob", "money Bob 10", "give Alice DIAMOND 2", "Alice /ah sell 10");
            // The webhook text shows the first 8 characters of the listing id.
            String id = server.sql("SELECT substr(id,1,8) FROM auctions").get(0);
            // Each poll waits up to 10 s, because the posts do not arrive in step with run.
            assertEquals("{\"content\":\"🛒 **New auction** • **Alice** listed **DIAMOND x2** for **10.00 $** • `" + id + "`\"}", posts.poll(10, TimeUnit.SECONDS));
            server.run("Bob /ah", "click Bob 0");
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("✅ **Auction sold** • **Alice** → **Bob** • **DIAMOND x2** • **10.00 $**"));
            // The stone listing posts its own New auction notice before the cancellation, so both
            // are polled in order.
            server.run("give Alice STONE", "Alice /ah sell 10", "Alice /ah", "click Alice 0 shift");
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("New auction"));
            assertTrue(posts.poll(10, TimeUnit.SECONDS).contains("↩️ **Auction cancelled** • **Alice**"));
        } finally {
            // Stopping the hook in finally frees the port even when an assertion fails.
            hook.stop(0);
        }
    }

    @Test
    void botAnswersSlashCommandsAndLinksAccounts() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.edit("discord.yml", "enabled: false", "enabled: true").edit("discord.yml", "bot:\n  enabled: false", "bot:\n  enabled: true")
                    .edit("discord.yml", "token: \"\"", "token: \"test\"").edit("discord.yml", "application-id: \"\"", "application-id: \"1\"")
                    .edit("discord.yml", "guild-id: \"\"", "guild-id: \"2\"").start();
            server.await("Discord bot bridge started.");
            // The reply carries a six-digit link code, and the regex keeps only those digits.
            String code = server.run("discord 42 auction-link").replaceAll("(?s).*link code is \\*\\*(\\d{6})\\*\\*.*", "$1");
            assertTrue(server.run("join Alice", "Alice /ah link " + code).contains("[Alice] Your Discord account is now linked."));
            // A link code works only once.
            assertTrue(server.run("Alice /ah link " + code).contains("[Alice] That link code is invalid or has expired."));
            String next = server.run("discord 43 auction-link").replaceAll("(?s).*link code is \\*\\*(\\d{6})\\*\\*.*", "$1");
            // Moving every stored code's expiry into the past makes the second code unusable.
            server.sql("UPDATE discord_link_codes SET expires_at=1");
            assertTrue(server.run("join Bob", "Bob /ah link " + next).contains("[Bob] That link code is invalid or has expired."));

            server.run("Alice /ah watch diamond 100", "give Bob DIAMOND 3");
            String listed = server.run("Bob /ah sell 99");
            // The watch notice reaches the linked player in game, and the sale logs no SEVERE
            // error.
            assertTrue(listed.contains("[Alice] Watch: DIAMOND listed for 99.00 $ by Bob.") && !listed.contains("SEVERE"));
            String id = server.sql("SELECT substr(id,1,8) FROM auctions").get(0);
            // Slash commands are answered with or without the leading slash.
            assertTrue(server.run("discord 42 /auction-search diamond").contains("[discord 42] **Auction search: diamond**\n• `" + id + "` **DIAMOND x3** • 99.00 $ • Bob"));
            assertTrue(server.run("discord 42 auction-search gold").contains("[discord 42] No active auctions matched **gold**."));
            assertTrue(server.run("discord 42 auction-stats").contains("[discord 42] **ForgeAuctions** • Active: **1** • Sold: **0**"));

            server.run("/ah reload");
            String stats = server.run("discord 42 auction-stats");
            assertTrue(stats.contains("[discord 42] **ForgeAuctions** • Active: **1**"));
            // Counting the reply prefix shows exactly one answer after the reload, so no second
            // bot is answering.
            assertEquals(1, stats.split("\\[discord 42]", -1).length - 1);
        }
    }
}
