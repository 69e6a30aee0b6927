// The stand-in host's inventory, for menus and players' inventories alike (the main hand is slot 0).
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int slot) { return slots[slot]; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null || !slots[slot].isSimilar(items[i])) continue;
                // Every material stacks to 64 here, while Paper caps each stack at the item's own
                // maximum, so an elytra or sword stacks only singly there.
                int moved = Math.min(amount, 64 - slots[slot].getAmount());
                if (moved > 0) slots[slot].setAmount(slots[slot].getAmount() + moved);
                amount -= Math.max(0, moved);
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] != null) continue;
                slots[slot] = items[i].clone();
                slots[slot].setAmount(Math.min(64, amount));
                amount -= slots[slot].getAmount();
            }
            keep(left, i, items[i], amount);
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null || !slots[slot].isSimilar(items[i])) continue;
                int taken = Math.min(amount, slots[slot].getAmount());
                slots[slot].setAmount(slots[slot].getAmount() - taken);
                if (slots[slot].getAmount() == 0) slots[slot] = null;
                amount -= taken;
            }
            keep(left, i, items[i], amount);
        }
        return left;
    }

    /** Records amount of the item under its argument index, when some is left. */
    private static void keep(HashMap<Integer, ItemStack> left, int index, ItemStack item, int amount) {
        if (amount <= 0) return;
        ItemStack rest = item.clone();
        rest.setAmount(amount);
        left.put(index, rest);
    }

    /**
     * Always slot 0 here, while Paper reads the slot of the player's selected hotbar position.
     */
    @Override public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR) : slots[0]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
