/*
 * Hands the joining player's queued sale payouts to the service for delivery, so money from sales
 * made while they were away arrives on join; quitting triggers nothing.
 */
package com.selvovia.auctions.listener;

import com.selvovia.auctions.ForgeAuctions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final ForgeAuctions plugin;
    public PlayerListener(ForgeAuctions p){plugin=p;}
    @EventHandler public void onJoin(PlayerJoinEvent e){plugin.service().deliverPayouts(e.getPlayer().getUniqueId());}
    @EventHandler public void onQuit(PlayerQuitEvent e){}
}
