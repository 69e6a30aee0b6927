// The stand-in host: a small console server in place of Paper. It loads a plug-in as Paper does
// (plugin.yml's main class, data folder plugins/<name>), runs one main thread at 20 ticks a second
// for console lines and scheduled tasks, offers an in-memory Vault economy and fires the events.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stands in for a Paper server as plug-in manager, scheduler and services manager at once. Its
 * main thread loads the plug-in from plugin.yml, then on each 50 ms tick runs the due tasks and
 * then the queued console lines, which join and quit players, give items, click menus and run
 * commands. Events reach the handlers that registerEvents collected. Players are kept by
 * lowercased name and, while online, also by UUID.
 */
public final class StandInServer implements PluginManager, BukkitScheduler, ServicesManager {
    /** Every line the server printed, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final File root;
    private final ClassLoader loader;
    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(Component message) { say("[console] " + plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "console"; }
    };
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;
    private volatile long lastWork;
    private JavaPlugin plugin;
    private boolean enabled;

    private record Handler(Class<?> type, Object listener, Method method) {}

    private static final class Task implements BukkitTask {
        private final Runnable work;
        private final long period;
        private long due;

        private Task(Runnable work, long due, long period) {
            this.work = work;
            this.due = due;
            this.period = period;
        }
    }

    /** With economy set, an in-memory Vault economy is registered before the plug-in enables. */
    public StandInServer(File root, ClassLoader loader, PrintStream out, boolean economy) {
        this.root = root;
        this.loader = loader;
        this.out = out;
        if (economy) services.put(Economy.class, new RegisteredServiceProvider<Economy>(new Bank()));
    }

    /** java standin.StandInServer PLUGIN.jar: the server folder is the working directory; console lines come from standard input. */
    public static void main(String[] args) throws Exception {
        URLClassLoader jar = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(new File("."), jar, System.out, true);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.queue(line);
        server.queue("stop");
        server.thread.join();
    }

    public void start() {
        Bukkit.setServer(this);
        thread.start();
    }

    public void queue(String line) { lines.add(line); }

    /** True when no line or one-off task waits and none has run for the given number of ticks. */
    public boolean idle(int ticks) {
        return lines.isEmpty() && tasks.stream().allMatch(task -> task.period > 0) && tick - lastWork >= ticks;
    }

    public boolean stopped() { return !thread.isAlive(); }

    void say(String text) {
        synchronized (log) {
            log.add(text);
            out.println(text);
        }
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + " x" + item.getAmount();
        if (meta.displayName() != null) text += " \"" + plain(meta.displayName()) + "\"";
        if (meta.lore() != null) text += meta.lore().stream().map(StandInServer::plain).collect(Collectors.joining(" | ", " | ", ""));
        return text;
    }

    /** "SLOT: item" for each filled slot. */
    static List<String> filled(Inventory inventory) {
        List<String> filled = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) filled.add(slot + ": " + describe(inventory.getItem(slot)));
        }
        return filled;
    }

    private void run() {
        try {
            load();
        } catch (Exception failed) {
            say("Could not load the plug-in: " + failed);
            return;
        }
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            tick++;
            for (Task task : tasks) {
                if (task.due > tick) continue;
                if (task.period > 0) task.due += task.period;
                else { tasks.remove(task); lastWork = tick; }
                try { task.work.run(); } catch (Throwable error) { say("[SEVERE] A scheduled task threw " + error); error.printStackTrace(); }
            }
            for (String line; running && (line = lines.poll()) != null; ) {
                lastWork = tick;
                handle(line);
            }
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    @SuppressWarnings("unchecked")
    private void load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, spec) -> {
            PluginCommand pluginCommand = new PluginCommand(command);
            commands.put(command, pluginCommand);
            Object aliases = spec == null ? List.of() : spec.getOrDefault("aliases", List.of());
            for (Object alias : aliases instanceof List<?> list ? list : List.of(aliases)) commands.put(String.valueOf(alias), pluginCommand);
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, spec) -> permissionDefaults.put(node, spec == null ? null : spec.get("default")));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override public void publish(LogRecord record) { if (isLoggable(record)) say("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(new File(root, "plugins/" + name), logger, commands);
        say("Enabling " + name + " v" + description.get("version"));
        enabled = true;
        plugin.onEnable();
    }

    Object permissionDefault(String permission) { return permissionDefaults.get(permission); }

    public StandInPlayer onlinePlayer(UUID id) { return online.get(id); }

    public OfflinePlayer offlinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElseGet(() -> new StandInPlayer(this, null, id));
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name, StandInPlayer.offlineId(name)));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !online.containsKey(player.getUniqueId())) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {}
                case "join" -> {
                    StandInPlayer player = player(words[1]);
                    online.put(player.getUniqueId(), player);
                    say(player.getName() + " joined the game");
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    StandInPlayer player = online(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    online.remove(player.getUniqueId());
                    player.view = null;
                    say(player.getName() + " left the game");
                }
                case "op" -> player(words[1]).op = true;
                case "perm" -> player(words[1]).permissions.put(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                case "give" -> {
                    StandInPlayer player = online(words[1]);
                    Material material = Material.valueOf(words[2].toUpperCase(Locale.ROOT));
                    int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                    ItemStack old = player.inventory.getItemInMainHand();
                    // Up to a stack goes into the hand; the rest, and what the hand held, into the inventory.
                    player.inventory.setItemInMainHand(new ItemStack(material, Math.min(64, amount)));
                    if (amount > 64) player.inventory.addItem(new ItemStack(material, amount - 64));
                    if (old.getType() != Material.AIR) player.inventory.addItem(old);
                    say("[" + player.getName() + "] holds " + describe(player.inventory.getItemInMainHand()));
                }
                case "money" -> {
                    StandInPlayer player = player(words[1]);
                    if (words.length > 2) balances.put(player.getUniqueId(), Double.parseDouble(words[2]));
                    say("[" + player.getName() + "] balance: " + String.format(Locale.ROOT, "%.2f", balances.getOrDefault(player.getUniqueId(), 0.0)));
                }
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shift"));
                case "drag" -> {
                    StandInPlayer player = online(words[1]);
                    InventoryDragEvent event = new InventoryDragEvent(openView(player));
                    callEvent(event);
                    say("[" + player.getName() + "] drag " + (event.isCancelled() ? "cancelled" : "went through"));
                }
                case "inv" -> {
                    StandInPlayer player = online(words[1]);
                    say("[" + player.getName() + "] inventory: " + String.join(", ", filled(player.inventory)));
                }
                case "discord" -> {
                    String query = words.length > 3 ? String.join(" ", Arrays.copyOfRange(words, 3, words.length)) : null;
                    SlashCommandInteractionEvent event = new SlashCommandInteractionEvent(words[2].replaceFirst("^/", ""), words[1], query, reply -> say("[discord " + words[1] + "] " + reply));
                    if (!JDA.dispatch(event)) say("No Discord bot is running.");
                }
                case "tab" -> command(line.trim().substring(3).trim(), true);
                case "stop" -> {
                    if (enabled) disablePlugin(plugin);
                    running = false;
                    say("Server stopped.");
                }
                default -> command(line.trim(), false);
            }
        } catch (RuntimeException bad) {
            say("Cannot do '" + line.trim() + "': " + bad.getMessage());
        }
    }

    /** "/label args" from the console, or "NAME /label args" from a player; with tab, the completions. */
    private void command(String text, boolean tab) {
        CommandSender sender = console;
        if (!text.startsWith("/")) {
            sender = online(text.substring(0, Math.max(0, text.indexOf(' '))));
            text = text.substring(text.indexOf(' ') + 1).trim();
        }
        if (!text.startsWith("/")) throw new IllegalArgumentException("not a console line");
        String[] parts = text.substring(1).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.stream(parts, 1, parts.length).filter(arg -> tab || !arg.isEmpty()).toArray(String[]::new);
        if (command == null || !enabled) sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        else if (tab) say("[" + sender.getName() + "] completions: " + command.tabComplete(sender, parts[0], args));
        else if (!command.execute(sender, parts[0], args)) sender.sendMessage(Component.text("Usage: /" + parts[0]));
    }

    /** Fires the click; one that no listener cancels takes the item from the menu into the inventory. */
    private void click(StandInPlayer player, int slot, boolean shift) {
        InventoryClickEvent event = new InventoryClickEvent(openView(player), player, slot, shift);
        Inventory top = player.view.getTopInventory();
        callEvent(event);
        // Any uncancelled click, plain or shift, moves the whole item straight into the player's
        // inventory; on a real server a plain click lifts it onto the cursor instead.
        if (event.isCancelled() || slot < 0 || slot >= top.getSize() || top.getItem(slot) == null) return;
        say("[" + player.getName() + "] took " + describe(top.getItem(slot)));
        player.inventory.addItem(top.getItem(slot));
        top.setItem(slot, null);
    }

    private static InventoryView openView(StandInPlayer player) {
        if (player.view == null) throw new IllegalArgumentException(player.getName() + " has no menu open");
        return player.view;
    }

    private void callEvent(Object event) {
        // Handlers run in registration order, and they also run for cancelled events; Bukkit sorts
        // them by EventPriority and skips those marked ignoreCancelled once the event is
        // cancelled.
        for (Handler handler : handlers) {
            if (!handler.type.isInstance(event)) continue;
            try { handler.method.invoke(handler.listener, event); }
            catch (Exception error) { say("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": " + error.getCause()); }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, and the parameter type is not checked to be an Event;
        // Bukkit also finds non-public handler methods and rejects parameters that are not events.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(new Handler(method.getParameterTypes()[0], listener, method));
        }
    }

    /** Disables the plug-in: its tasks and listeners stop and onDisable runs. */
    @Override
    public void disablePlugin(Plugin owner) {
        // The owner argument is ignored, so the one loaded plug-in is disabled. Tasks and
        // listeners are dropped before onDisable runs, and registered services stay; Bukkit calls
        // onDisable first, then cancels tasks and unregisters services and listeners.
        if (!enabled) return;
        enabled = false;
        tasks.clear();
        handlers.clear();
        plugin.onDisable();
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable work) {
        // This accepts the task whatever the owner is and whether or not it is enabled, unlike
        // Bukkit, which throws IllegalPluginAccessException for a disabled plug-in.
        Task task = new Task(work, tick + 1, 0);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable work, long delay, long period) {
        Task task = new Task(work, tick + Math.max(1, delay), Math.max(1, period));
        tasks.add(task);
        return task;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** Balances start at 0; a withdrawal past the balance fails. */
    private final class Bank implements Economy {
        @Override public String getName() { return "stand-in economy"; }
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            boolean ok = amount >= 0 && getBalance(player) >= amount;
            if (ok) balances.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(ok);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            boolean ok = amount >= 0;
            if (ok) balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(ok);
        }
    }
}
