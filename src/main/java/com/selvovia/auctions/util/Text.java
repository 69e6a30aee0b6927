package com.selvovia.auctions.util;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * MiniMessage text helpers. Placeholders are plain {key} markers that replace() fills in before
 * the text is parsed.
 */
public final class Text {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private Text() {
    }

    public static Component component(String text) {
        return MINI_MESSAGE.deserialize(text);
    }

    public static String replace(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Escapes tags in user text, such as a player name, so that it shows as typed.
     */
    public static String escapeMini(String text) {
        return MINI_MESSAGE.escapeTags(text);
    }
}
