/*
 * Turns clicks in the auction and mailbox menus into page changes, purchases, cancellations and
 * mailbox claims, and stops items from being moved in or out of them. Both handlers recognise
 * these menus by the holder of the view's top inventory and leave every other inventory alone. The
 * click is cancelled before any other check, so throttled or ignored clicks still move no items,
 * and the actual work is handed to the service.
 */
package com.selvovia.auctions.listener;

import com.selvovia.auctions.ForgeAuctions;
import com.selvovia.auctions.gui.AuctionMenuHolder;
import com.selvovia.auctions.gui.MailboxMenuHolder;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

public final class MenuListener implements Listener {
    private final ForgeAuctions plugin;
    public MenuListener(ForgeAuctions plugin){this.plugin=plugin;}

    @EventHandler
    public void onClick(InventoryClickEvent e){
        InventoryHolder holder = e.getView().getTopInventory().getHolder();
        if(!(holder instanceof AuctionMenuHolder) && !(holder instanceof MailboxMenuHolder)) return;
        e.setCancelled(true);
        // Negative raw slots and those at or past the top inventory's size, which belong to the
        // player's own inventory, are ignored; clickAllowed is checked last, so only in-range
        // clicks by a player update that player's cooldown.
        if(!(e.getWhoClicked() instanceof Player player) || e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize() || !plugin.service().clickAllowed(player.getUniqueId())) return;
        if(holder instanceof AuctionMenuHolder menu){
            int slot=e.getRawSlot();
            // Control slots are read from the main GUI config on every click, defaulting to 48,
            // 49, 50 and 53; if two controls share a slot, the earlier check wins.
            int previous=plugin.configs().mainGui().getInt("controls.previous.slot",48);
            int mail=plugin.configs().mainGui().getInt("controls.mailbox.slot",49);
            int refresh=plugin.configs().mainGui().getInt("controls.refresh.slot",50);
            int next=plugin.configs().mainGui().getInt("controls.next.slot",53);
            if(slot==previous){plugin.menu().open(player,Math.max(0,menu.page()-1),null);return;}
            if(slot==mail){plugin.menu().openMailbox(player);return;}
            if(slot==refresh){plugin.menu().open(player,menu.page(),null);return;}
            if(slot==next){plugin.menu().open(player,menu.page()+1,null);return;}
            UUID id=menu.auctions().get(slot); if(id==null) return;
            // With the config flag off, a shift-click buys just like a plain click.
            if(e.isShiftClick() && plugin.getConfig().getBoolean("auction.cancel-own-with-shift-click",true)) plugin.service().cancel(player,id); else plugin.service().buy(player,id);
            // The menu closes on the next tick, since a click handler may not close it, without
            // waiting for the async buy or cancel to finish.
            Bukkit.getScheduler().runTask(plugin,player::closeInventory);
        } else if(holder instanceof MailboxMenuHolder mailbox){
            int slot=e.getRawSlot();
            if(slot==plugin.configs().mailboxGui().getInt("controls.back.slot",49)){plugin.menu().open(player,0,null);return;}
            UUID id=mailbox.entries().get(slot); if(id==null) return;
            // The mailbox is reopened only after a successful claim, so the refreshed list no
            // longer shows the entry.
            plugin.service().claimMailbox(player,id,ok->{if(Boolean.TRUE.equals(ok)) plugin.menu().openMailbox(player);});
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e){
        var holder=e.getView().getTopInventory().getHolder();
        if(holder instanceof AuctionMenuHolder || holder instanceof MailboxMenuHolder) e.setCancelled(true);
    }
}
