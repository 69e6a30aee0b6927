package com.selvovia.auctions;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The stand-in server in-process, with the plug-in loaded from the class path as the host loads a
 * jar, in a temporary server folder. Lines are the host's console lines.
 */
final class TestServer implements AutoCloseable {
    final Path data;
    private final StandInServer server;

    TestServer(Path root) {
        this(root, true);
    }

    TestServer(Path root, boolean economy) {
        data = root.resolve("plugins/ForgeAuctions");
        server = new StandInServer(root.toFile(), TestServer.class.getClassLoader(), System.out, economy);
    }

    static String uuid(String name) {
        return StandInPlayer.offlineId(name).toString();
    }

    /** Replaces the first match of from in a file of the data folder, copied from the jar if absent. */
    TestServer edit(String file, String from, String to) throws IOException {
        Path path = data.resolve(file);
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(file)) { Files.copy(in, path); }
        }
        String text = Files.readString(path);
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(path, text.replaceFirst(Pattern.quote(from), Matcher.quoteReplacement(to)));
        return this;
    }

    TestServer start() {
        server.start();
        settle();
        return this;
    }

    /** Runs the lines one at a time, each until the server is idle, and returns what was printed meanwhile. */
    String run(String... lines) {
        int mark = server.log.size();
        for (String line : lines) {
            server.queue(line);
            settle();
        }
        synchronized (server.log) { return String.join("\n", server.log.subList(mark, server.log.size())); }
    }

    /** Queues the lines at once, so they run in the same tick, and waits until the server is idle. */
    void together(String... lines) {
        for (String line : lines) server.queue(line);
        settle();
    }

    /** Waits up to 20 s for a printed line that contains the text, and returns that line. */
    String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (server.log) { for (String line : server.log) if (line.contains(text)) return line; }
        }
        return fail("Never printed: " + text);
    }

    private void settle() {
        try {
            for (long end = System.currentTimeMillis() + 20_000; !server.idle(6); Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) fail("The server stayed busy");
            }
        } catch (InterruptedException interrupted) {
            throw new IllegalStateException(interrupted);
        }
    }

    /** Runs SQL with its parameters on the plug-in's SQLite file; a query gives its first column. */
    List<String> sql(String sql, Object... parameters) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("auctions.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
            if (statement.execute()) try (ResultSet rows = statement.getResultSet()) { while (rows.next()) out.add(rows.getString(1)); }
        }
        return out;
    }

    @Override
    public void close() throws InterruptedException {
        server.queue("stop");
        for (int i = 0; i < 500 && !server.stopped(); i++) Thread.sleep(10);
    }
}
