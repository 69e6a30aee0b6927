/*
 * Builds the auction house and mailbox chest menus from YAML GUI configs, using data fetched off
 * the server thread. Each open loads its data asynchronously, through the service's list future or
 * the repository's database executor. It then moves back to the main thread with the scheduler to
 * create and show the inventory, because Bukkit inventory work belongs there. Listings and mailbox
 * entries fill the configured slots in order. Each slot-to-id pair is recorded on the menu's
 * holder, so code that receives the inventory can map a slot back to an auction or entry. Control
 * buttons are drawn from the same config.
 */
package com.selvovia.auctions.gui;

import com.selvovia.auctions.ForgeAuctions;
import com.selvovia.auctions.model.Auction;
import com.selvovia.auctions.model.MailboxEntry;
import com.selvovia.auctions.util.Text;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AuctionMenu {
    private final ForgeAuctions plugin;

    public AuctionMenu(ForgeAuctions plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, int page, String search) {
        // Negative pages clamp to 0, so -3 becomes 0, and the clamped value is what the holder
        // remembers.
        int safePage = Math.max(0, page);
        // The callback runs on whichever thread completes the future, so all of the work is
        // rescheduled onto the main thread. If the load fails, the player gets errors.internal and
        // no menu opens.
        plugin.service().list(safePage, search).whenComplete((listings, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) {
                plugin.lang().send(player, "errors.internal");
                return;
            }
            YamlConfiguration gui = plugin.configs().mainGui();
            // Chests hold 1 to 6 rows. For example, rows: 8 becomes 6 rows (54 slots), and rows: 0
            // becomes 1 row (9 slots).
            int rows = Math.max(1, Math.min(6, gui.getInt("rows", 6)));
            AuctionMenuHolder holder = new AuctionMenuHolder(safePage);
            Inventory inventory = Bukkit.createInventory(holder, rows * 9, Text.component(gui.getString("title", "<gold>Auction House")));
            // The holder gets its inventory only after creation, because createInventory needs the
            // holder first.
            holder.inventory(inventory);
            List<Integer> slots = gui.getIntegerList("auction-slots");
            // Only as many listings as there are configured slots are shown. For example, 28 slots
            // and 45 listings show 28, and the rest are dropped.
            int count = Math.min(slots.size(), listings.size());
            for (int i = 0; i < count; i++) {
                int slot = slots.get(i);
                // A slot outside the inventory skips its listing entirely; the remaining listings
                // keep their own slots and do not shift to fill the gap.
                if (slot < 0 || slot >= inventory.getSize()) continue;
                Auction auction = listings.get(i);
                // The item is cloned so that the lore added for display does not change the item
                // object held by the Auction.
                ItemStack display = auction.item().clone();
                ItemMeta meta = display.getItemMeta();
                // Existing lore is copied into a new mutable list because lines are appended to
                // it.
                List<net.kyori.adventure.text.Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
                // The remaining time is floored at zero, so a listing past its expiry shows "0m"
                // rather than a negative value.
                long seconds = Math.max(0, Duration.between(Instant.now(), auction.expiresAt()).getSeconds());
                lore.add(Text.component(""));
                lore.add(Text.component("<gray>Seller: <white>" + Text.escapeMini(auction.sellerName())));
                lore.add(Text.component("<gray>Price: <green>" + plugin.money(auction.price())));
                lore.add(Text.component("<gray>Expires: <yellow>" + formatDuration(seconds)));
                // Shows only the first 8 characters of the UUID string, which is its first
                // hyphen-separated group.
                lore.add(Text.component("<dark_gray>ID: " + auction.id().toString().substring(0, 8)));
                lore.add(Text.component(""));
                // The seller sees a cancel hint on their own listing; everyone else sees a buy
                // hint.
                if (auction.sellerUuid().equals(player.getUniqueId())) lore.add(Text.component("<yellow>Shift-click to cancel"));
                else lore.add(Text.component("<green>Click to buy"));
                meta.lore(lore);
                display.setItemMeta(meta);
                inventory.setItem(slot, display);
                // Records which auction occupies this slot, keyed by the same slot the item was
                // placed in.
                holder.auctions().put(slot, auction.id());
            }
            // Each control is drawn only if its configured slot is valid; missing controls are
            // simply left out.
            control(inventory, gui, "previous"); control(inventory, gui, "mailbox"); control(inventory, gui, "refresh"); control(inventory, gui, "next");
            player.openInventory(inventory);
        }));
    }

    public void openMailbox(Player player) {
        // The mailbox query runs on the database executor and is capped at 45 entries.
        plugin.repository().database().executor().execute(() -> {
            try {
                var entries = plugin.repository().mailbox(player.getUniqueId(), 45);
                // Inventory creation is handed back to the main thread once the entries are
                // loaded.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    YamlConfiguration gui = plugin.configs().mailboxGui();
                    int rows = Math.max(1, Math.min(6, gui.getInt("rows", 6)));
                    MailboxMenuHolder holder = new MailboxMenuHolder();
                    Inventory inventory = Bukkit.createInventory(holder, rows * 9, Text.component(gui.getString("title", "<gold>Auction Mailbox")));
                    holder.inventory(inventory);
                    List<Integer> slots = gui.getIntegerList("item-slots");
                    // As in open(), entries beyond the number of configured slots are not shown,
                    // and an invalid slot skips its entry.
                    for (int i = 0; i < Math.min(slots.size(), entries.size()); i++) {
                        int slot = slots.get(i);
                        if (slot < 0 || slot >= inventory.getSize()) continue;
                        MailboxEntry entry = entries.get(i);
                        ItemStack display = entry.item().clone();
                        ItemMeta meta = display.getItemMeta();
                        List<net.kyori.adventure.text.Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
                        lore.add(Text.component("")); lore.add(Text.component("<green>Click to claim"));
                        // Records which mailbox entry occupies this slot.
                        meta.lore(lore); display.setItemMeta(meta); inventory.setItem(slot, display); holder.entries().put(slot, entry.id());
                    }
                    control(inventory, gui, "back");
                    player.openInventory(inventory);
                });
            } catch (Exception exception) {
                Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "errors.internal"));
            }
        });
    }

    /**
     * Reads controls.<id>.slot, .material and .name. A missing or out-of-range slot leaves the
     * button out, an unknown material falls back to STONE, and a missing name defaults to
     * "<white>" plus the id.
     */
    private void control(Inventory inventory, YamlConfiguration gui, String id) {
        String path = "controls." + id;
        int slot = gui.getInt(path + ".slot", -1);
        if (slot < 0 || slot >= inventory.getSize()) return;
        Material material = Material.matchMaterial(gui.getString(path + ".material", "STONE"));
        if (material == null) material = Material.STONE;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Text.component(gui.getString(path + ".name", "<white>" + id)));
        item.setItemMeta(meta);
        inventory.setItem(slot, item);
    }

    /**
     * Seconds are truncated. For example, 3725 gives "1h 2m" and 59 gives "0m".
     */
    private static String formatDuration(long seconds) {
        long hours = seconds / 3600; long minutes = (seconds % 3600) / 60;
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }
}
