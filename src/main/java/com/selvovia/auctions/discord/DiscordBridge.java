/*
 * Connects the auction house to Discord in two ways: webhook posts for listing, sale and cancel
 * notices, and an optional bot that answers three slash commands and sends direct messages. The
 * bot library is reached only through reflection, so a missing library makes startBot log a
 * warning rather than throw. Slash command events reach handleEvent through a proxy listener,
 * which defers the reply and fills it in later. HTTP calls and database lookups run as tasks on
 * the database executor, and start, stop and reload coordinate through the jda, botToken and stops
 * fields.
 */
package com.selvovia.auctions.discord;

import com.selvovia.auctions.ForgeAuctions;
import com.selvovia.auctions.model.Auction;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.inventory.ItemStack;

public final class DiscordBridge
{
    /**
     * Captures the digits of the first "id" string field in a JSON response, letting directMessage
     * read the channel id without a JSON parser.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("\\\"id\\\"\\s*:\\s*\\\"(\\d+)\\\"");
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ForgeAuctions plugin;
    /**
     * One shared client with a 5 second connect timeout; sendJson adds an 8 second timeout per
     * request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * The built bot instance, typed as Object because its class is only reached reflectively; null
     * while no bot runs.
     */
    private volatile Object jda;
    /**
     * Stays empty until the bot starts, and directMessage does nothing while it is blank. stop()
     * clears it.
     */
    private volatile String botToken = "";
    /**
     * Counted up by stop(), so a bot startup still queued from before a stop builds nothing.
     */
    private volatile int stops;

    public DiscordBridge(final ForgeAuctions plugin)
    {
        this.plugin = plugin;
    }

    public void start()
    {
        // The top-level enabled flag gates everything; bot.enabled only matters when it is true.
        if (!plugin.configs().discord().getBoolean("enabled", false)) return;
        if (plugin.configs().discord().getBoolean("bot.enabled", false)) startBot();
    }

    public void reload()
    {
        stop();
        start();
    }

    public void stop()
    {
        final Object current = jda;
        // The field is cleared before shutdown so other threads no longer see the old instance;
        // shutdownNow is looked up by name and any failure is ignored.
        jda = null;
        botToken = "";
        stops++;
        if (current != null)
        {
            try { current.getClass().getMethod("shutdownNow").invoke(current); } catch (final Throwable ignored) {}
        }
    }

    private void startBot()
    {
        final String token = plugin.configs().discord().getString("bot.token", "").trim();
        final String applicationId = plugin.configs().discord().getString("bot.application-id", "").trim();
        final String guildId = plugin.configs().discord().getString("bot.guild-id", "").trim();
        // All three values are required: the token to log in, the other two to build the guild
        // command endpoint.
        if (token.isBlank() || applicationId.isBlank() || guildId.isBlank())
        {
            plugin.getLogger().warning("Discord bot is enabled but token/application-id/guild-id is missing.");
            return;
        }
        botToken = token;
        // Snapshot of the stop counter. Example: stops is 2 here, stop() runs before the task
        // starts and makes it 3, so the task sees 3 != 2 and builds nothing.
        final int stopsAtStart = stops;
        plugin.repository().database().executor().execute(() -> {
            if (stops != stopsAtStart) return;
            try
            {
                // JDA is built reflectively; its events reach handleEvent through a proxy listener.
                final Class<?> eventListener = Class.forName("net.dv8tion.jda.api.hooks.EventListener");
                final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{eventListener}, (proxy, method, args) -> {
                    // Only onEvent with one non-null argument is forwarded; every other interface
                    // call returns null.
                    if ("onEvent".equals(method.getName()) && args != null && args.length == 1 && args[0] != null)
                    {
                        handleEvent(args[0]);
                    }
                    return null;
                });
                final Class<?> jdaBuilder = Class.forName("net.dv8tion.jda.api.JDABuilder");
                // createLight with an empty intent list; the proxy is added as a listener before
                // build() so no event is missed.
                final Object builder = jdaBuilder.getMethod("createLight", String.class, Collection.class).invoke(null, token, List.of());
                jdaBuilder.getMethod("addEventListeners", Object[].class).invoke(builder, new Object[]{new Object[]{listener}});
                jda = jdaBuilder.getMethod("build").invoke(builder);
                registerCommands(token, applicationId, guildId);
                plugin.getLogger().info("Discord bot bridge started.");
            }
            catch (final Throwable exception)
            {
                plugin.getLogger().warning("Discord bot failed to start: " + exception.getMessage());
            }
        });
    }

    private void handleEvent(final Object event)
    {
        // Events are filtered by simple class name, so every other event type is dropped before
        // any reflective call.
        if (!event.getClass().getSimpleName().equals("SlashCommandInteractionEvent")) return;
        try
        {
            final String name = String.valueOf(event.getClass().getMethod("getName").invoke(event));
            final Object user = event.getClass().getMethod("getUser").invoke(event);
            final String userId = String.valueOf(user.getClass().getMethod("getId").invoke(user));
            // The reply is deferred before the switch so every branch, including the asynchronous
            // ones, can later fill it in through edit.
            defer(event);
            switch (name)
            {
                // Counts are queried on the database executor so the event thread is not blocked;
                // any failure sends a generic message instead.
                case "auction-stats" -> plugin.repository().database().executor().execute(() -> {
                    try { edit(event, "**ForgeAuctions** • Active: **" + plugin.repository().countActive() + "** • Sold: **" + plugin.repository().countSold() + "**"); }
                    catch (final Exception exception) { edit(event, "Could not load auction statistics."); }
                });
                case "auction-search" -> {
                    final String query = option(event, "query");
                    plugin.repository().database().executor().execute(() -> {
                        try {
                            // At most 8 active auctions from offset 0; each line shows the first 8
                            // characters of the auction id.
                            final List<Auction> auctions = plugin.repository().listActive(8, 0, query);
                            if (auctions.isEmpty()) { edit(event, "No active auctions matched **" + safe(query) + "**."); return; }
                            final StringBuilder builder = new StringBuilder("**Auction search: ").append(safe(query)).append("**\n");
                            for (final Auction auction : auctions)
                            {
                                builder.append("• `").append(auction.id().toString(), 0, 8).append("` **")
                                        .append(auction.material()).append(" x").append(auction.amount()).append("** • ")
                                        .append(plugin.money(auction.price())).append(" • ").append(safe(auction.sellerName())).append('\n');
                            }
                            edit(event, builder.toString());
                        } catch (final Exception exception) { edit(event, "Could not search auctions."); }
                    });
                }
                case "auction-link" -> {
                    // A six-digit code padded with zeros, so 42 becomes 000042; it is stored with
                    // an expiry 300000 ms (five minutes) after now.
                    final String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
                    plugin.repository().database().executor().execute(() -> {
                        try
                        {
                            plugin.repository().storeDiscordCode(code, userId, System.currentTimeMillis() + 300_000L);
                            edit(event, "Your link code is **" + code + "**. In Minecraft run `/ah link " + code + "`. It expires in 5 minutes.");
                        }
                        catch (final Exception exception) { edit(event, "Could not create a link code. Please try again later."); }
                    });
                }
                default -> edit(event, "Unknown ForgeAuctions command.");
            }
        }
        catch (final Throwable throwable)
        {
            // Failures are logged at fine level only, so they stay hidden at the default INFO
            // level.
            plugin.getLogger().fine("Discord interaction failed: " + throwable.getMessage());
        }
    }

    private void defer(final Object event) throws Exception
    {
        // deferReply(true) makes the eventual reply visible only to the invoking user.
        final Object action = event.getClass().getMethod("deferReply", boolean.class).invoke(event, true);
        action.getClass().getMethod("queue").invoke(action);
    }

    private void edit(final Object event, final String text)
    {
        try
        {
            final Object hook = event.getClass().getMethod("getHook").invoke(event);
            final Object action = hook.getClass().getMethod("editOriginal", String.class).invoke(hook, text);
            action.getClass().getMethod("queue").invoke(action);
        }
        catch (final Throwable throwable)
        {
            plugin.getLogger().fine("Discord reply failed: " + throwable.getMessage());
        }
    }

    private String option(final Object event, final String name)
    {
        try
        {
            final Object option = event.getClass().getMethod("getOption", String.class).invoke(event, name);
            // A missing option or any reflection failure yields an empty string, so a search then
            // runs with an empty query.
            return option == null ? "" : String.valueOf(option.getClass().getMethod("getAsString").invoke(option));
        }
        catch (final Throwable throwable)
        {
            return "";
        }
    }

    private void registerCommands(final String token, final String applicationId, final String guildId)
    {
        // PUT on the guild command endpoint replaces that guild's whole command set with the three
        // in the body; the response is not checked.
        final String endpoint = "https://discord.com/api/v10/applications/" + applicationId + "/guilds/" + guildId + "/commands";
        final String body = "[{\"name\":\"auction-link\",\"description\":\"Link Discord to your Minecraft account\"},"
                + "{\"name\":\"auction-search\",\"description\":\"Search active Minecraft auctions\",\"options\":[{\"type\":3,\"name\":\"query\",\"description\":\"Material or seller\",\"required\":true}]},"
                + "{\"name\":\"auction-stats\",\"description\":\"Show Auction House statistics\"}]";
        sendJson("PUT", endpoint, body, token);
    }

    public void auctionListed(final String sellerName, final ItemStack item, final double price, final UUID id)
    {
        // Each notice needs its own flag plus the top-level enabled flag; player names pass
        // through safe before reaching the message.
        if (!enabled("notifications.new-auction")) return;
        webhook("🛒 **New auction** • **" + safe(sellerName) + "** listed **" + item.getType().name() + " x" + item.getAmount()
                + "** for **" + plugin.money(price) + "** • `" + shortId(id) + "`");
    }

    public void auctionSold(final String sellerName, final String buyerName, final ItemStack item, final double price, final UUID id)
    {
        if (!enabled("notifications.sold-auction")) return;
        webhook("✅ **Auction sold** • **" + safe(sellerName) + "** → **" + safe(buyerName)
                + "** • **" + item.getType().name() + " x" + item.getAmount() + "** • **"
                + plugin.money(price) + "** • `" + shortId(id) + "`");
    }

    public void auctionCancelled(final String sellerName, final UUID id)
    {
        if (!enabled("notifications.cancelled-auction")) return;
        webhook("↩️ **Auction cancelled** • **" + safe(sellerName) + "** • `" + shortId(id) + "`");
    }

    public void directMessage(final String recipientId, final String message)
    {
        // A blank token means no bot was started or it was stopped, so nothing is queued.
        if (botToken.isBlank()) return;
        plugin.repository().database().executor().execute(() -> {
            try
            {
                // Two calls: open the DM channel for the recipient, then post to that channel. A
                // null response, a non-2xx status or a body without an id ends the task silently.
                final HttpResponse<String> channel = sendJson("POST", "https://discord.com/api/v10/users/@me/channels",
                        "{\"recipient_id\":\"" + json(recipientId) + "\"}", botToken);
                if (channel == null || channel.statusCode() / 100 != 2) return;
                final Matcher matcher = ID_PATTERN.matcher(channel.body());
                if (!matcher.find()) return;
                sendJson("POST", "https://discord.com/api/v10/channels/" + matcher.group(1) + "/messages",
                        "{\"content\":\"" + json(message) + "\"}", botToken);
            }
            catch (final Throwable ignored) {}
        });
    }

    private boolean enabled(final String path)
    {
        return plugin.configs().discord().getBoolean("enabled", false) && plugin.configs().discord().getBoolean(path, false);
    }

    private void webhook(final String content)
    {
        final String webhook = plugin.configs().discord().getString("webhook-url", "").trim();
        if (webhook.isBlank()) return;
        // The webhook post carries no Authorization header because the token argument is null.
        plugin.repository().database().executor().execute(() -> sendJson("POST", webhook,
                "{\"content\":\"" + json(content) + "\"}", null));
    }

    private HttpResponse<String> sendJson(final String method, final String url, final String body, final String token)
    {
        try
        {
            final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json");
            if (token != null && !token.isBlank()) builder.header("Authorization", "Bot " + token);
            builder.method(method, HttpRequest.BodyPublishers.ofString(body));
            // The send blocks until the response arrives, which is why every caller runs it on the
            // executor.
            return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        }
        catch (final Exception exception)
        {
            plugin.getLogger().fine("Discord HTTP request failed: " + exception.getMessage());
            // Any failure, including a malformed URL, ends in null after a fine-level log, so
            // callers that read the response must check for null.
            return null;
        }
    }

    private static String json(final String value)
    {
        // Backslashes are escaped first so the escapes added for quotes and newlines are not
        // doubled; carriage returns are dropped and null becomes empty, leaving text that fits
        // inside a JSON string literal.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    private static String safe(final String value)
    {
        // Replaces backticks and @ signs with other characters before names and queries go into
        // Discord markdown; null becomes empty.
        return value == null ? "" : value.replace("`", "ˋ").replace("@", "＠");
    }

    private static String shortId(final UUID id)
    {
        return id.toString().substring(0, 8);
    }
}
