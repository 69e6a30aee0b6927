/*
 * Opens the auction database, either one SQLite file or a MySQL server chosen by the type key,
 * builds its tables and indexes, and lends pooled JDBC connections to callers. withConnection
 * takes an idle connection from a bounded queue or opens a new one, runs the callback, then
 * returns the connection to the queue or closes it when the queue is full or the manager is
 * closed. The executor carries blocking work off the calling thread; for SQLite it has one thread,
 * so its tasks run one at a time. close() marks the manager closed, waits briefly for queued tasks
 * and closes the idle connections.
 */
package com.selvovia.auctions.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DatabaseManager implements AutoCloseable
{
    private final JavaPlugin plugin;
    private final YamlConfiguration config;
    private final ExecutorService executor;
    private final ArrayBlockingQueue<Connection> pool;
    private final int poolSize;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final boolean sqlite;
    private volatile boolean closed;

    public DatabaseManager(final JavaPlugin plugin, final YamlConfiguration config) throws Exception
    {
        this.plugin = plugin;
        this.config = config;
        // Any type other than MYSQL, in any letter case, selects SQLite, and a missing key does
        // too.
        this.sqlite = !config.getString("type", "SQLITE").toUpperCase(Locale.ROOT).equals("MYSQL");
        // database-threads is clamped to 1..4, so 8 becomes 4 and 0 becomes 1; it only sizes the
        // executor for MySQL.
        final int threads = Math.max(1, Math.min(4, plugin.getConfig().getInt("performance.database-threads", 2)));
        this.executor = Executors.newFixedThreadPool(sqlite ? 1 : threads, runnable -> {
            final Thread thread = new Thread(runnable, "ForgeAuctions-DB");
            // Daemon threads do not keep the JVM alive if close() is never reached.
            thread.setDaemon(true);
            return thread;
        });

        if (sqlite)
        {
            Class.forName("org.sqlite.JDBC");
            // sqlite.file is resolved against the plugin data folder.
            final File file = new File(plugin.getDataFolder(), config.getString("sqlite.file", "auctions.db"));
            jdbcUrl = "jdbc:sqlite:" + file.getAbsolutePath();
            username = "";
            password = "";
            poolSize = 1;
        }
        else
        {
            Class.forName("com.mysql.cj.jdbc.Driver");
            jdbcUrl = "jdbc:mysql://" + config.getString("mysql.host", "127.0.0.1") + ":" + config.getInt("mysql.port", 3306)
                    + "/" + config.getString("mysql.database", "forgeauctions") + "?useSSL=" + config.getBoolean("mysql.use-ssl", false)
                    + "&allowPublicKeyRetrieval=true&serverTimezone=UTC&connectTimeout=" + config.getInt("mysql.connection-timeout-ms", 5000);
            username = config.getString("mysql.username", "root");
            password = config.getString("mysql.password", "");
            // pool-size is clamped to 1..10; SQLite always keeps a pool of one.
            poolSize = Math.max(1, Math.min(10, config.getInt("mysql.pool-size", 4)));
        }

        // The queue bounds how many idle connections are kept, not how many can be open at once:
        // withConnection opens extra ones whenever the queue is empty.
        this.pool = new ArrayBlockingQueue<>(poolSize);
        final Connection connection = createConnection();
        pool.offer(connection);
        // The schema is built on the connection already placed in the pool, so it is reused
        // afterwards. If that fails, the executor and the connection are released first.
        try
        {
            initializeSchema(connection);
        }
        catch (final SQLException exception)
        {
            close();
            throw exception;
        }
    }

    private Connection createConnection() throws SQLException
    {
        final Connection connection = sqlite
                ? DriverManager.getConnection(jdbcUrl)
                : DriverManager.getConnection(jdbcUrl, username, password);
        try (Statement statement = connection.createStatement())
        {
            if (sqlite)
            {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA busy_timeout=5000");
                statement.execute("PRAGMA foreign_keys=ON");
            }
        }
        return connection;
    }

    private void initializeSchema(final Connection connection) throws SQLException
    {
        // Item blobs use BLOB on SQLite and LONGBLOB on MySQL; the rest of the DDL is shared by
        // both.
        final String bytes = sqlite ? "BLOB" : "LONGBLOB";
        try (Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS makes each later start a no-op for tables already present.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS auctions ("
                    + "id VARCHAR(36) PRIMARY KEY, seller_uuid VARCHAR(36) NOT NULL, seller_name VARCHAR(64) NOT NULL,"
                    + "item_blob " + bytes + " NOT NULL, material VARCHAR(128) NOT NULL, amount INT NOT NULL, price DOUBLE NOT NULL,"
                    + "status VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL,"
                    + "buyer_uuid VARCHAR(36), buyer_name VARCHAR(64), sold_at BIGINT, lock_token VARCHAR(64), lock_expires BIGINT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS mailbox ("
                    + "id VARCHAR(36) PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, item_blob " + bytes + " NOT NULL,"
                    + "source_auction VARCHAR(36), state VARCHAR(16) NOT NULL, claim_token VARCHAR(64), created_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS payouts ("
                    + "id VARCHAR(36) PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, amount DOUBLE NOT NULL,"
                    + "source_auction VARCHAR(36), state VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS transactions ("
                    + "id VARCHAR(36) PRIMARY KEY, auction_id VARCHAR(36) NOT NULL, buyer_uuid VARCHAR(36) NOT NULL,"
                    + "seller_uuid VARCHAR(36) NOT NULL, price DOUBLE NOT NULL, created_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS watchlist ("
                    + "id VARCHAR(36) PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, material VARCHAR(128) NOT NULL,"
                    + "max_price DOUBLE NOT NULL, created_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS discord_links ("
                    + "player_uuid VARCHAR(36) PRIMARY KEY, discord_user_id VARCHAR(32) UNIQUE NOT NULL, linked_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS discord_link_codes ("
                    + "code VARCHAR(12) PRIMARY KEY, discord_user_id VARCHAR(32) NOT NULL, expires_at BIGINT NOT NULL)");
        }

        // Indexes are created only after every table exists, and their errors never fail startup
        // because createIndex swallows them.
        createIndex(connection, "idx_auctions_status_created", "auctions(status, created_at)");
        createIndex(connection, "idx_auctions_status_expires", "auctions(status, expires_at)");
        createIndex(connection, "idx_auctions_seller", "auctions(seller_uuid, status)");
        createIndex(connection, "idx_auctions_material_price", "auctions(material, price)");
        createIndex(connection, "idx_mailbox_player_state", "mailbox(player_uuid, state, created_at)");
        createIndex(connection, "idx_payout_player_state", "payouts(player_uuid, state, created_at)");
        createIndex(connection, "idx_watchlist_material_price", "watchlist(material, max_price)");
    }

    private void createIndex(final Connection connection, final String indexName, final String target)
    {
        // Without IF NOT EXISTS an already existing index makes this fail; the error is ignored.
        try (Statement statement = connection.createStatement())
        {
            statement.executeUpdate("CREATE INDEX " + (sqlite ? "IF NOT EXISTS " : "") + indexName + " ON " + target);
        }
        catch (SQLException ignored) {}
    }

    public ExecutorService executor() { return executor; }
    public boolean isSqlite() { return sqlite; }

    public <T> T withConnection(final SqlFunction<T> function) throws Exception
    {
        // Checked before taking a connection, so a closed manager rejects new work with
        // IllegalStateException.
        if (closed) throw new IllegalStateException("Database is closed");
        Connection connection = pool.poll();
        // An empty queue, or a pooled connection closed elsewhere, is replaced by a fresh one from
        // createConnection.
        if (connection == null || connection.isClosed()) connection = createConnection();
        try
        {
            // An exception from the callback reaches the caller only after the finally block has
            // returned or closed the connection.
            return function.apply(connection);
        }
        finally
        {
            if (connection != null && !connection.isClosed())
            {
                // A connection that the closed manager or the full pool does not take is closed
                // instead.
                if (closed || !pool.offer(connection))
                {
                    try { connection.close(); } catch (SQLException ignored) {}
                }
            }
        }
    }

    /**
     * Runs the task on the database executor; once close() has shut that executor down, it rejects
     * new tasks.
     */
    public void executeAsync(final Runnable runnable) { executor.execute(runnable); }

    @Override
    public void close()
    {
        closed = true;
        executor.shutdown();
        // Queued work gets up to three seconds; tasks still running after that are not stopped
        // here, and an interrupt is passed on by restoring the thread's flag.
        try { executor.awaitTermination(3, TimeUnit.SECONDS); }
        catch (InterruptedException exception) { Thread.currentThread().interrupt(); }
        Connection connection;
        // Only idle connections in the queue are closed here; one lent out at this moment is
        // closed by withConnection once it sees closed set.
        while ((connection = pool.poll()) != null)
        {
            try { connection.close(); } catch (SQLException ignored) {}
        }
    }

    @FunctionalInterface
    public interface SqlFunction<T> { T apply(Connection connection) throws Exception; }
}
