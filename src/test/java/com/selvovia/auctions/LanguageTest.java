/*
 * Switches the language in config.yml and edits the lang files on disk, reloading between changes.
 * It then reads which message an invalid price or an empty-handed sale prints.
 */
package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built-in locales and the fallback order: selected, fallback, missing-key marker. */
class LanguageTest {
    @TempDir
    Path dir;

    @Test
    void selectedLanguageThenFallbackThenMarker() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.edit("config.yml", "language: en_US", "language: de_DE").start();
            server.run("join Alice", "give Alice DIAMOND");
            assertTrue(server.run("Alice /ah sell x").contains("[Alice] Das ist keine gültige Zahl."));
            // edit first copies the locale file from the jar when it is not in the data folder.
            // Renaming the key removes the German text, so the English text is used.
            server.edit("lang/de_DE.yml", "invalid-number:", "removed:").run("/ah reload");
            assertTrue(server.run("Alice /ah sell x").contains("[Alice] That is not a valid number."));
            server.edit("lang/en_US.yml", "invalid-number:", "removed:").run("/ah reload");
            // With the key gone from both files, the marker names the missing key.
            assertTrue(server.run("Alice /ah sell x").contains("[Alice] Missing lang key: errors.invalid-number"));
        }
    }

    @Test
    void everyBuiltInLocaleHasItsOwnMessages() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("join Alice");
            // The player holds nothing, so each sale prints the hold-item message in the current
            // locale.
            String english = server.run("Alice /ah sell 10");
            String current = "en_US";
            for (String locale : List.of("cs_CZ", "sk_SK", "de_DE", "pl_PL", "es_ES", "fr_FR", "it_IT", "pt_BR", "tr_TR", "nl_NL", "hu_HU", "ro_RO", "uk_UA", "ru_RU")) {
                // current tracks the last value written, because edit needs the exact text it
                // replaces.
                server.edit("config.yml", "language: " + current, "language: " + locale).run("/ah reload");
                String message = server.run("Alice /ah sell 10");
                assertFalse(message.equals(english) || message.contains("Missing lang key"), locale + ": " + message);
                current = locale;
            }
        }
    }
}
