// The stand-in host's player: an offline-mode player (the UUID comes from the name) that prints
// what it is sent and the menus it opens.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> permissions = new HashMap<>();
    final StandInInventory inventory = new StandInInventory(null, 36, null);
    boolean op;
    InventoryView view;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * No InventoryCloseEvent fires here, unlike on a Paper server.
     */
    @Override public void closeInventory() { view = null; }
    @Override public void sendMessage(Component message) { server.say("[" + name + "] " + StandInServer.plain(message)); }

    /** Set permissions first, then plugin.yml's default (true, false, op, not op); an undeclared one is for ops. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String def = String.valueOf(server.permissionDefault(permission)).toLowerCase();
        return def.equals("true") || def.equals(op ? "op" : "not op") || (def.equals("null") && op);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory menu = (StandInInventory) inventory;
        server.say("[" + name + "] opens menu: " + StandInServer.plain(menu.title));
        StandInServer.filled(menu).forEach(entry -> server.say("[" + name + "]   " + entry));
        view = () -> menu;
        return view;
    }
}
