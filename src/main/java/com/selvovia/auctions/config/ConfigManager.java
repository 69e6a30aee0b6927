/*
 * Copies each bundled YAML file into the plugin data folder when it is absent, then parses them
 * and answers config lookups. load() must run before any getter, listingLimit or
 * materialBlacklisted, because the seven YamlConfiguration fields stay null until it does.
 * listingLimit combines the main config default with permission groups from limits.yml.
 */
package com.selvovia.auctions.config;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager
{
    private final JavaPlugin plugin;
    private YamlConfiguration database;
    private YamlConfiguration discord;
    private YamlConfiguration limits;
    private YamlConfiguration blacklist;
    private YamlConfiguration categories;
    private YamlConfiguration mainGui;
    private YamlConfiguration mailboxGui;

    public ConfigManager(final JavaPlugin plugin)
    {
        this.plugin = plugin;
    }

    public void load()
    {
        // Every copy runs before any loadFile, so each parse finds a file; reloadConfig then
        // re-reads the main config that saveDefaultConfig may just have written.
        plugin.saveDefaultConfig();
        copy("database.yml");
        copy("discord.yml");
        copy("limits.yml");
        copy("blacklist.yml");
        copy("categories.yml");
        copy("gui/main.yml");
        copy("gui/mailbox.yml");

        plugin.reloadConfig();
        database = loadFile("database.yml");
        discord = loadFile("discord.yml");
        limits = loadFile("limits.yml");
        blacklist = loadFile("blacklist.yml");
        categories = loadFile("categories.yml");
        mainGui = loadFile("gui/main.yml");
        mailboxGui = loadFile("gui/mailbox.yml");
    }

    private void copy(final String fileName)
    {
        // An existing file is never overwritten, so edits made on the server survive every load.
        if (!new File(plugin.getDataFolder(), fileName).exists())
        {
            plugin.saveResource(fileName, false);
        }
    }

    private YamlConfiguration loadFile(final String fileName)
    {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), fileName));
    }

    public YamlConfiguration database() { return database; }
    public YamlConfiguration discord() { return discord; }
    public YamlConfiguration limits() { return limits; }
    public YamlConfiguration blacklist() { return blacklist; }
    public YamlConfiguration categories() { return categories; }
    public YamlConfiguration mainGui() { return mainGui; }
    public YamlConfiguration mailboxGui() { return mailboxGui; }

    /**
     * Players with the bypass permission get Integer.MAX_VALUE. Otherwise the result starts at
     * auction.default-listing-limit (5 if unset) and rises to the highest limit of any group whose
     * non-blank permission the player holds; a lower group limit never reduces it. Example:
     * default 5, held groups with limits 10 and 3 give 10.
     */
    public int listingLimit(final Player player)
    {
        if (player.hasPermission("forgeauctions.bypass.limit")) return Integer.MAX_VALUE;
        int limit = plugin.getConfig().getInt("auction.default-listing-limit", 5);
        final ConfigurationSection groups = limits.getConfigurationSection("groups");
        if (groups == null) return limit;
        for (final String key : groups.getKeys(false))
        {
            final String permission = groups.getString(key + ".permission", "");
            final int value = groups.getInt(key + ".limit", limit);
            if (!permission.isBlank() && player.hasPermission(permission)) limit = Math.max(limit, value);
        }
        return limit;
    }

    public boolean materialBlacklisted(final String material)
    {
        // Matching ignores case, so stone in the list blocks STONE.
        return blacklist.getStringList("materials").stream().anyMatch(value -> value.equalsIgnoreCase(material));
    }
}
