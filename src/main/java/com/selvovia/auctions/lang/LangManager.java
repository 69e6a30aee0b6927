/*
 * Loads message templates from YAML files in the plugin's lang folder and turns keys into
 * Adventure components. load() must run before raw, component or send. It copies each bundled
 * locale file out if absent, then reads the configured language and fallback language. Lookups try
 * the selected file, then the fallback, then produce a visible red missing-key message.
 */
package com.selvovia.auctions.lang;

import com.selvovia.auctions.util.Text;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LangManager {
    private static final List<String> BUILTIN = List.of(
            "en_US", "cs_CZ", "sk_SK", "de_DE", "pl_PL", "es_ES", "fr_FR", "it_IT", "pt_BR",
            "tr_TR", "nl_NL", "hu_HU", "ro_RO", "uk_UA", "ru_RU");
    private final JavaPlugin plugin;
    private YamlConfiguration selected;
    private YamlConfiguration fallback;

    public LangManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File langDirectory = new File(plugin.getDataFolder(), "lang");
        if (!langDirectory.exists()) langDirectory.mkdirs();
        for (String locale : BUILTIN) {
            File output = new File(langDirectory, locale + ".yml");
            // Existing files are never overwritten, so edits made on the server are kept.
            if (!output.exists()) plugin.saveResource("lang/" + locale + ".yml", false);
        }
        String selectedLocale = plugin.getConfig().getString("language", "en_US");
        String fallbackLocale = plugin.getConfig().getString("fallback-language", "en_US");
        // A locale without a file loads as a blank configuration, so every lookup falls through to
        // the fallback.
        selected = YamlConfiguration.loadConfiguration(new File(langDirectory, selectedLocale + ".yml"));
        fallback = YamlConfiguration.loadConfiguration(new File(langDirectory, fallbackLocale + ".yml"));
    }

    public String raw(String key) {
        String value = selected.getString(key);
        if (value == null) value = fallback.getString(key);
        // The method therefore never returns null; a missing key shows up in-game with its name.
        if (value == null) value = "<red>Missing lang key: " + key + "</red>";
        return value;
    }

    public Component component(String key, Map<String, String> placeholders) {
        // Placeholders are substituted into the template text before it is turned into a
        // component.
        return Text.component(Text.replace(raw(key), placeholders));
    }

    public void send(CommandSender sender, String key) {
        sender.sendMessage(component(key, Map.of()));
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(component(key, placeholders));
    }
}
