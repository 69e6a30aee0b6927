/*
 * Handles the `forgeauctions` command by switching on its lowercased first argument, and offers
 * tab completion for that argument. With no arguments a player gets the auction menu. Player-only
 * subcommands check the sender type first, and reload, recovery and recover require the
 * `forgeauctions.admin` permission. Subcommands that query the repository (stats, recovery,
 * recover) run on the database executor and then return to the main thread with `runTask` before
 * any message is sent. Unknown subcommands fall through to the help text, and `onCommand` returns
 * true on every path.
 */
package com.selvovia.auctions.command;

import com.selvovia.auctions.ForgeAuctions;
import com.selvovia.auctions.model.Auction;
import com.selvovia.auctions.util.PriceUtil;
import com.selvovia.auctions.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class AuctionCommand implements CommandExecutor, TabCompleter {
    private final ForgeAuctions plugin;

    public AuctionCommand(ForgeAuctions plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments a player opens page 0 with no search filter, while console senders get
        // the players-only message.
        if (args.length == 0) {
            if (sender instanceof Player player) plugin.menu().open(player, 0, null);
            else plugin.lang().send(sender, "errors.players-only");
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching independent of the server locale; under a
        // Turkish locale "LINK" would otherwise lowercase to a dotless-i form and match no case.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "sell" -> {
                if (!(sender instanceof Player player)) {
                    plugin.lang().send(sender, "errors.players-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.lang().send(player, "usage.sell");
                    return true;
                }
                // Any NumberFormatException raised inside this block, while parsing the price or
                // during the sale call, is reported as an invalid number instead of propagating.
                try {
                    plugin.service().sell(player, PriceUtil.parse(args[1]));
                } catch (NumberFormatException ex) {
                    plugin.lang().send(player, "errors.invalid-number");
                }
            }
            // These three names are aliases and all open the same mailbox view.
            case "mailbox", "expired", "claim" -> {
                if (!(sender instanceof Player player)) {
                    plugin.lang().send(sender, "errors.players-only");
                    return true;
                }
                plugin.menu().openMailbox(player);
            }
            case "search" -> {
                if (!(sender instanceof Player player)) {
                    plugin.lang().send(sender, "errors.players-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.lang().send(player, "usage.search");
                    return true;
                }
                // Every argument after the subcommand is joined with single spaces, so "/ah search
                // diamond sword" searches for "diamond sword".
                String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                plugin.menu().open(player, 0, query);
            }
            case "watch" -> {
                if (!(sender instanceof Player player)) {
                    plugin.lang().send(sender, "errors.players-only");
                    return true;
                }
                if (args.length < 3) {
                    plugin.lang().send(player, "usage.watch");
                    return true;
                }
                try {
                    // `args[1]` is passed to the service unchanged as the watched material, and
                    // `args[2]` is parsed as the maximum price; any arguments beyond the third are
                    // ignored.
                    plugin.service().addWatch(player, args[1], PriceUtil.parse(args[2]));
                } catch (NumberFormatException ex) {
                    plugin.lang().send(player, "errors.invalid-number");
                }
            }
            case "link" -> {
                if (!(sender instanceof Player player)) {
                    plugin.lang().send(sender, "errors.players-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.lang().send(player, "usage.link");
                    return true;
                }
                plugin.service().linkDiscord(player, args[1]);
            }
            // Stats has no permission or player check, so any sender may use it. Both counts are
            // read on the database executor, and the result is posted back with `runTask` so the
            // message is sent from the main thread. A failure in either count produces only the
            // internal-error message.
            case "stats" -> plugin.repository().database().executor().execute(() -> {
                try {
                    long active = plugin.repository().countActive();
                    long sold = plugin.repository().countSold();
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(sender, "admin.stats", Map.of("active", String.valueOf(active), "sold", String.valueOf(sold))));
                } catch (Exception ignored) {
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(sender, "errors.internal"));
                }
            });
            case "recovery" -> {
                // Recovery lists at most 50 pending entries, read off the main thread and then
                // printed from a main-thread task with the count in the header.
                if (!sender.hasPermission("forgeauctions.admin")) {
                    plugin.lang().send(sender, "errors.no-permission");
                    return true;
                }
                plugin.repository().database().executor().execute(() -> {
                    try {
                        List<Auction> recovery = plugin.repository().listRecovery(50);
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            sender.sendMessage(Text.component("<gold><bold>ForgeAuctions Recovery Review</bold></gold> <gray>(" + recovery.size() + ")"));
                            // With an empty result the header is followed only by the "nothing
                            // pending" line, and the per-entry loop and resolve hint are skipped.
                            if (recovery.isEmpty()) {
                                sender.sendMessage(Text.component("<green>No ambiguous pending listings."));
                                return;
                            }
                            for (Auction a : recovery) {
                                sender.sendMessage(Text.component("<yellow>" + a.id() + "</yellow> <gray>" + a.sellerName() + " • " + a.material() + " x" + a.amount() + " • " + plugin.money(a.price()) + "</gray>"));
                            }
                            // The hint directs admins to check whether the seller still holds the
                            // item before choosing return or discard through the recover
                            // subcommand.
                            sender.sendMessage(Text.component("<gray>Resolve only after checking whether the seller still has the item: <white>/ah recover <uuid> return|discard</white>"));
                        });
                    } catch (Exception ignored) {
                        Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(sender, "errors.internal"));
                    }
                });
            }
            case "recover" -> {
                if (!sender.hasPermission("forgeauctions.admin")) {
                    plugin.lang().send(sender, "errors.no-permission");
                    return true;
                }
                if (args.length < 3) {
                    sender.sendMessage(Text.component("<yellow>Usage: /ah recover <uuid> return|discard"));
                    return true;
                }
                try {
                    // A malformed id makes `UUID.fromString` throw IllegalArgumentException, which
                    // the catch below turns into the "Invalid UUID" message before any database
                    // work is queued.
                    UUID id = UUID.fromString(args[1]);
                    // "return" (any case) sets restore to true; any other value must be "discard",
                    // and the check on the next line rejects everything else.
                    boolean restore = args[2].equalsIgnoreCase("return");
                    if (!restore && !args[2].equalsIgnoreCase("discard")) {
                        sender.sendMessage(Text.component("<yellow>Use return or discard."));
                        return true;
                    }
                    plugin.repository().database().executor().execute(() -> {
                        try {
                            // A false result from `resolveRecovery` is reported as "not found"; a
                            // thrown exception becomes the internal-error message instead.
                            boolean resolved = plugin.repository().resolveRecovery(id, restore);
                            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(Text.component(resolved ? "<green>Recovery entry resolved.</green>" : "<red>Recovery entry not found.</red>")));
                        } catch (Exception ignored) {
                            Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(sender, "errors.internal"));
                        }
                    });
                } catch (IllegalArgumentException ex) {
                    sender.sendMessage(Text.component("<red>Invalid UUID.</red>"));
                }
            }
            case "reload" -> {
                if (!sender.hasPermission("forgeauctions.admin")) {
                    plugin.lang().send(sender, "errors.no-permission");
                    return true;
                }
                // Reload runs synchronously on the command's thread, so the confirmation is sent
                // only after the config, language, safe mode and Discord settings have been
                // reloaded.
                plugin.reloadRuntime();
                plugin.lang().send(sender, "admin.reloaded");
            }
            // An explicit "help" and any unrecognised subcommand both print the same help text.
            case "help" -> showHelp(sender, label);
            default -> showHelp(sender, label);
        }
        // Returning true on every path stops Bukkit from also printing the usage string from
        // plugin.yml.
        return true;
    }

    private void showHelp(CommandSender sender, String label) {
        // The help text lists only the player subcommands; the admin ones are offered through tab
        // completion.
        sender.sendMessage(Text.component("<gradient:#8B5CF6:#C084FC><bold>ForgeAuctions</bold></gradient> <gray>v1.0.4"));
        sender.sendMessage(Text.component("<gray>/" + label + " <white>- Open Auction House"));
        sender.sendMessage(Text.component("<gray>/" + label + " sell <price> <white>- Sell item in your main hand"));
        sender.sendMessage(Text.component("<gray>/" + label + " mailbox <white>- Claim bought/returned items"));
        sender.sendMessage(Text.component("<gray>/" + label + " search <query> <white>- Search material or seller"));
        sender.sendMessage(Text.component("<gray>/" + label + " watch <material> <maxPrice> <white>- Add price watch"));
        sender.sendMessage(Text.component("<gray>/" + label + " link <code> <white>- Link Discord"));
        sender.sendMessage(Text.component("<gray>/" + label + " stats <white>- Auction statistics"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // `List.of` is immutable, so it is copied into an ArrayList before the admin entries
            // are added and the prefix filter is applied.
            List<String> values = new ArrayList<>(List.of("sell", "mailbox", "search", "watch", "link", "stats", "help"));
            if (sender.hasPermission("forgeauctions.admin")) { values.add("reload"); values.add("recovery"); values.add("recover"); }
            String input = args[0].toLowerCase(Locale.ROOT);
            // Keeps only the options that start with the typed text: "re" gives reload, recovery
            // and recover for an admin and nothing for other senders, and an empty input keeps
            // every option.
            values.removeIf(value -> !value.startsWith(input));
            return values;
        }
        return List.of();
    }
}
