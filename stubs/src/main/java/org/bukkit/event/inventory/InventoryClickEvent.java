// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final HumanEntity who;
    private final int rawSlot;
    private final boolean shift;

    /**
     * Paper derives the clicker from the view and shift from the click type.
     */
    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, boolean shift) {
        super(view);
        this.who = who;
        this.rawSlot = rawSlot;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    public boolean isShiftClick() { return shift; }
}
