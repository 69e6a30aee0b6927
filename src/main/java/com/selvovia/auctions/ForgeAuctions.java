/*
 * Starts the auction plugin by building its subsystems in dependency order: config and language
 * first, then the database, repository and economy hook, then the auction service, menu and
 * Discord bridge. The command handler and both event listeners are wired in next, startup recovery
 * runs once, and a repeating task then calls the service's maintenance. Other classes reach the
 * shared subsystems through the accessors at the bottom. Any throwable during enabling is logged
 * and the plugin disables itself, so `onDisable` and `reloadRuntime` may run against objects that
 * were never built.
 */
package com.selvovia.auctions;

import com.selvovia.auctions.command.AuctionCommand;
import com.selvovia.auctions.config.ConfigManager;
import com.selvovia.auctions.db.AuctionRepository;
import com.selvovia.auctions.db.DatabaseManager;
import com.selvovia.auctions.discord.DiscordBridge;
import com.selvovia.auctions.economy.EconomyBridge;
import com.selvovia.auctions.gui.AuctionMenu;
import com.selvovia.auctions.lang.LangManager;
import com.selvovia.auctions.listener.MenuListener;
import com.selvovia.auctions.listener.PlayerListener;
import com.selvovia.auctions.service.AuctionService;
import com.selvovia.auctions.service.SafeMode;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class ForgeAuctions extends JavaPlugin {
    private ConfigManager configs;
    private LangManager lang;
    private DatabaseManager database;
    private AuctionRepository repository;
    private EconomyBridge economy;
    private SafeMode safeMode;
    private AuctionService service;
    private AuctionMenu menu;
    private DiscordBridge discord;

    @Override
    public void onEnable() {
        // Each constructor below receives objects built on earlier lines, so the order is the
        // dependency order: the repository needs the database, and the service needs the
        // repository, economy and safe mode.
        try {
            this.configs = new ConfigManager(this);
            configs.load();
            this.lang = new LangManager(this);
            lang.load();
            this.database = new DatabaseManager(this, configs.database());
            this.repository = new AuctionRepository(database);
            this.economy = new EconomyBridge(this);
            economy.hook();
            this.safeMode = new SafeMode(this);
            this.service = new AuctionService(this, repository, economy, safeMode);
            this.menu = new AuctionMenu(this);
            this.discord = new DiscordBridge(this);
            discord.start();

            AuctionCommand command = new AuctionCommand(this);
            PluginCommand pluginCommand = getCommand("forgeauctions");
            // `getCommand` returns null when the command is not declared in plugin.yml; throwing
            // here sends control to the catch block, which disables the plugin.
            if (pluginCommand == null) {
                throw new IllegalStateException("Command forgeauctions missing from plugin.yml");
            }
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);

            Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);
            Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);

            // Recovery runs after the listeners are registered and before the maintenance timer is
            // scheduled, so maintenance never runs ahead of it.
            service.recoverStartup();
            // The configured seconds are clamped to at least 10 and then converted to ticks at 20
            // per second: 30 gives 600 ticks, and 5 is raised to 10, giving 200 ticks.
            long interval = Math.max(10L, getConfig().getLong("auction.expire-check-seconds", 30L)) * 20L;
            // The same value is used as the initial delay and the period, so the first maintenance
            // pass comes one interval after enabling, and every pass runs on the main server
            // thread.
            Bukkit.getScheduler().runTaskTimer(this, service::maintenance, interval, interval);
            getLogger().info("ForgeAuctions 1.0.2 enabled on " + Bukkit.getVersion());
            getLogger().info("Compatibility target: Paper/Purpur 1.21.1 through current Paper releases. Bytecode: Java 21.");
            if (!economy.available()) {
                getLogger().warning("No Vault economy provider found. Browsing works, but buying/selling is disabled until an economy provider is available.");
            }
        } catch (Throwable error) {
            getLogger().severe("ForgeAuctions failed to enable: " + error.getMessage());
            error.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because enabling may have failed before that field was
        // assigned.
        if (discord != null) discord.stop();
        if (database != null) database.close();
    }

    /**
     * Reuses the objects built in `onEnable`; the database and economy are not rebuilt, which is
     * why the log line says connection changes need a restart.
     */
    public void reloadRuntime() {
        configs.load();
        lang.load();
        safeMode.reset();
        discord.reload();
        getLogger().info("Runtime config, lang, GUI and Discord settings reloaded. Database type/connection changes require a restart.");
    }

    /**
     * Formats with Locale.US, so the grouping separator is a comma and the decimal separator is a
     * dot: 1234.5 with the default pattern gives "1,234.50 $". An invalid configured pattern makes
     * `String.format` throw, and the fallback then gives "1,234.50".
     */
    public String money(double amount) {
        String format = getConfig().getString("format.currency", "%,.2f $");
        try { return String.format(Locale.US, format, amount); }
        catch (Exception ignored) { return String.format(Locale.US, "%,.2f", amount); }
    }

    public ConfigManager configs() { return configs; }
    public LangManager lang() { return lang; }
    public AuctionRepository repository() { return repository; }
    public AuctionService service() { return service; }
    public AuctionMenu menu() { return menu; }
    public DiscordBridge discord() { return discord; }
}
