// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit;

import java.util.Locale;

/** A handful of the game's materials: the ones the default files name and some common items. */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, NETHERITE_INGOT,
    DIAMOND_SWORD, DIAMOND_PICKAXE, ELYTRA, BEDROCK, BARRIER, COMMAND_BLOCK, ARROW, CHEST, SUNFLOWER;

    /** Case-insensitive, with an optional minecraft: prefix; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try { return valueOf(key); } catch (IllegalArgumentException unknown) { return null; }
    }
}
