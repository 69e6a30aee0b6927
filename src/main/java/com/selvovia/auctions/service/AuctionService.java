/*
 * Runs the auction workflows (listing, buying, cancelling, mailbox claims, payouts, watches and
 * Discord linking) by alternating between repository calls on the database executor and Bukkit
 * work on the main server thread. Each database step goes through async, and its completion
 * handler is passed back through main before it touches players, inventories or the economy. The
 * shared SafeMode counts failures through fail and databaseFailure and is reset by success after
 * committed steps; while it is active, it can block selling and buying. A listing exists as a
 * pending row before the item leaves the hand, and a purchase holds a random lock token from
 * locking until the sale completes or the lock is released.
 */
package com.selvovia.auctions.service;

import com.selvovia.auctions.ForgeAuctions;
import com.selvovia.auctions.db.AuctionRepository;
import com.selvovia.auctions.economy.EconomyBridge;
import com.selvovia.auctions.model.Auction;
import com.selvovia.auctions.model.MailboxEntry;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AuctionService {
    /**
     * clickCooldown maps each player's UUID to the time of their latest click attempt.
     */
    private final ForgeAuctions plugin; private final AuctionRepository repo; private final EconomyBridge economy; private final SafeMode safeMode; private final Map<UUID, Long> clickCooldown=new ConcurrentHashMap<>();
    public AuctionService(ForgeAuctions plugin, AuctionRepository repo, EconomyBridge economy, SafeMode safeMode){this.plugin=plugin;this.repo=repo;this.economy=economy;this.safeMode=safeMode;}
    public SafeMode safeMode(){return safeMode;}
    /**
     * The cooldown is the configured value but at least 50 ms, and every call stores the current
     * time, even a refused one. With 250 ms: a click at 0 passes, a click at 300 passes, a click
     * at 400 is refused and restarts the wait, and a click at 600 is refused again.
     */
    public boolean clickAllowed(UUID uuid){long now=System.currentTimeMillis(); long cd=Math.max(50L,plugin.getConfig().getLong("performance.gui-click-cooldown-ms",250L)); Long old=clickCooldown.put(uuid,now); return old==null || now-old>=cd;}
    /**
     * The page size is clamped to 1..45, and negative pages read as page 0; with the default of
     * 45, page 2 reads from offset 90.
     */
    public CompletableFuture<List<Auction>> list(int page,String search){int size=Math.max(1,Math.min(45,plugin.getConfig().getInt("auction.page-size",45))); return async(()->repo.listActive(size,Math.max(0,page)*size,search));}
    public void sell(Player seller,double price){
        // Checks run in this order: permission, safe mode, economy, price range, held item and
        // blacklist. The first one that fails sends its message, and nothing is written.
        if(!seller.hasPermission("forgeauctions.sell")){plugin.lang().send(seller,"errors.no-permission");return;}
        if(safeMode.active() && plugin.getConfig().getBoolean("security.safe-mode.disable-selling-on-database-error",true)){plugin.lang().send(seller,"errors.safe-mode");return;}
        if(!economy.available()){plugin.lang().send(seller,"errors.no-economy");return;}
        double min=plugin.getConfig().getDouble("auction.min-price",1.0), max=plugin.getConfig().getDouble("auction.max-price",1_000_000_000_000.0);
        // Non-finite prices are rejected first because a NaN compares false both ways and would
        // slip through the range checks.
        if(!Double.isFinite(price)||price<min||price>max){plugin.lang().send(seller,"errors.invalid-price",Map.of("min",plugin.money(min),"max",plugin.money(max)));return;}
        ItemStack inHand=seller.getInventory().getItemInMainHand(); if(inHand==null||inHand.getType()==Material.AIR||inHand.getAmount()<=0){plugin.lang().send(seller,"errors.no-item");return;}
        if(plugin.configs().materialBlacklisted(inHand.getType().name())){plugin.lang().send(seller,"errors.blacklisted");return;}
        // original is a copy taken now; it is what gets stored and later compared with the hand,
        // so later changes to the live stack do not alter the listing.
        ItemStack original=inHand.clone(); UUID sellerId=seller.getUniqueId(); int limit=plugin.configs().listingLimit(seller);
        async(()->repo.countSellerActive(sellerId)).whenComplete((current,error)->main(()->{
            if(error!=null){fail(seller,error);return;}
            if(current>=limit){plugin.lang().send(seller,"errors.limit-reached",Map.of("limit",String.valueOf(limit)));return;}
            // The duration is in hours turned into milliseconds, so the default of 24 gives an
            // expiry 86,400,000 ms from now.
            long expires=System.currentTimeMillis()+plugin.getConfig().getLong("auction.default-duration-hours",24)*3600_000L;
            async(()->repo.createPending(sellerId,seller.getName(),original,price,expires)).whenComplete((pendingId,createError)->main(()->{
                if(createError!=null){fail(seller,createError);return;}
                // The item is taken from the hand only after the pending row exists.
                ItemStack inHandNow=seller.getInventory().getItemInMainHand();
                // isSimilar ignores the amount, so the amount is checked separately. If the hand
                // no longer holds at least the listed amount of a matching stack, the pending row
                // is discarded and nothing is taken.
                if(inHandNow==null||!inHandNow.isSimilar(original)||inHandNow.getAmount()<original.getAmount()){
                    async(()->repo.discardPending(pendingId,sellerId));
                    plugin.lang().send(seller,"errors.item-changed");
                    return;
                }
                // Only the listed amount is taken; what the hand gained meanwhile stays in it.
                ItemStack rest=inHandNow.clone(); rest.setAmount(inHandNow.getAmount()-original.getAmount());
                // For example, listing 16 when the hand now holds 20 leaves 4 in it; if it holds
                // exactly 16, the hand is set to air.
                seller.getInventory().setItemInMainHand(rest.getAmount()>0?rest:new ItemStack(Material.AIR));
                // A false result is treated the same as an exception.
                async(()->repo.activatePending(pendingId,sellerId)).whenComplete((ok,activateError)->main(()->{
                    if(activateError!=null||!Boolean.TRUE.equals(ok)){
                        // At this point the item is already taken from the hand, so a failed
                        // activation sends it to the seller's mailbox.
                        async(()->repo.returnPendingToMailbox(pendingId,sellerId));
                        fail(seller,activateError!=null?activateError:new IllegalStateException("Could not activate listing"));
                        return;
                    }
                    // The consecutive-error count is reset only once the listing is active.
                    safeMode.success();
                    plugin.lang().send(seller,"auction.listed",Map.of("price",plugin.money(price),"id",shortId(pendingId)));
                    plugin.discord().auctionListed(seller.getName(),original,price,pendingId);
                    notifyWatchers(original.getType().name(),price,seller.getName(),pendingId);
                }));
            }));
        }));
    }
    public void buy(Player buyer,UUID id){
        if(safeMode.active() && plugin.getConfig().getBoolean("security.safe-mode.disable-buying-on-database-error",true)){plugin.lang().send(buyer,"errors.safe-mode");return;}
        if(!economy.available()){plugin.lang().send(buyer,"errors.no-economy");return;}
        // A fresh token per attempt ties this lock to this purchase. The timeout is at least 5
        // seconds and is passed as an absolute time, so the default of 30 gives now plus 30,000
        // ms.
        String lock=UUID.randomUUID().toString(); long timeout=Math.max(5,plugin.getConfig().getLong("security.transaction-lock-timeout-seconds",30));
        async(()->repo.lockForPurchase(id,lock,System.currentTimeMillis()+timeout*1000L)).whenComplete((maybe,lockError)->main(()->{
            if(lockError!=null){fail(buyer,lockError);return;}
            if(maybe.isEmpty()){plugin.lang().send(buyer,"errors.auction-unavailable");return;}
            Auction auction=maybe.get();
            // Every early exit after a successful lock releases it with the same token, so the
            // listing can be bought again.
            if(plugin.getConfig().getBoolean("auction.prevent-own-purchase",true)&&auction.sellerUuid().equals(buyer.getUniqueId())){async(()->repo.unlockPurchase(id,lock));plugin.lang().send(buyer,"errors.own-auction");return;}
            boolean withdrawn;
            // The balance check and the withdrawal share one try block, so an exception from the
            // economy also releases the lock.
            try{
                if(economy.balance(buyer)<auction.price()){async(()->repo.unlockPurchase(id,lock));plugin.lang().send(buyer,"errors.insufficient-money",Map.of("price",plugin.money(auction.price())));return;}
                withdrawn=economy.withdraw(buyer,auction.price());
            }catch(Throwable t){async(()->repo.unlockPurchase(id,lock));fail(buyer,t);return;}
            if(!withdrawn){async(()->repo.unlockPurchase(id,lock));plugin.lang().send(buyer,"errors.insufficient-money",Map.of("price",plugin.money(auction.price())));return;}
            // The tax is clamped to 0..100 and only reduces the seller's share: a price of 1000 at
            // the default 5% takes 1000 from the buyer and records 950 for the seller.
            double tax=Math.max(0,Math.min(100,plugin.getConfig().getDouble("tax.sale-percent",5))); double net=auction.price()*(1.0-tax/100.0);
            async(()->repo.completeSale(id,lock,buyer.getUniqueId(),buyer.getName(),net)).whenComplete((ok,saleError)->main(()->{
                if(saleError!=null||!Boolean.TRUE.equals(ok)){
                    // The buyer's money has already been withdrawn here, so a sale that did not
                    // commit refunds the full price by UUID. A refused or failed refund is only
                    // logged.
                    try{if(!economy.deposit(buyer.getUniqueId(),auction.price()))plugin.getLogger().severe("CRITICAL: buyer refund failed for "+buyer.getName()+": deposit refused");}catch(Throwable refund){plugin.getLogger().severe("CRITICAL: buyer refund failed for "+buyer.getName()+": "+refund.getMessage());}
                    async(()->repo.unlockPurchase(id,lock));fail(buyer,saleError!=null?saleError:new IllegalStateException("Sale transaction did not commit"));return;
                }
                safeMode.success();
                plugin.lang().send(buyer,"auction.purchased",Map.of("item",auction.material(),"price",plugin.money(auction.price())));
                plugin.discord().auctionSold(auction.sellerName(),buyer.getName(),auction.item(),auction.price(),id);
                // The seller's payouts are delivered straight away instead of waiting for their
                // next join.
                deliverPayouts(auction.sellerUuid());
            }));
        }));
    }
    /**
     * The seller's UUID and a fresh lock token go to the repository; a false result is reported as
     * an unavailable auction.
     */
    public void cancel(Player seller,UUID id){String lock=UUID.randomUUID().toString();async(()->repo.cancel(id,seller.getUniqueId(),lock)).whenComplete((ok,e)->main(()->{if(e!=null){fail(seller,e);return;}if(!Boolean.TRUE.equals(ok)){plugin.lang().send(seller,"errors.auction-unavailable");return;}safeMode.success();plugin.lang().send(seller,"auction.cancelled");plugin.discord().auctionCancelled(seller.getName(),id);}));}
    /**
     * done receives true only after the claim has been finalized; lock, inventory and finalization
     * failures all pass false.
     */
    public void claimMailbox(Player player,UUID entryId,Consumer<Boolean> done){
        String lock=UUID.randomUUID().toString();
        async(()->repo.lockMailbox(entryId,player.getUniqueId(),lock)).whenComplete((maybe,e)->main(()->{
            if(e!=null||maybe.isEmpty()){if(e!=null)fail(player,e);else plugin.lang().send(player,"errors.mailbox-unavailable");done.accept(false);return;}
            // A copy is added so the entry's stack is not changed. addItem keys leftovers by
            // argument index, and only one stack is passed, so index 0 holds the remainder: for an
            // entry of 64 with room for 54, 10 are left over and the 54 that fit are removed
            // again.
            MailboxEntry entry=maybe.get(); var overflow=player.getInventory().addItem(entry.item().clone());
            // Leftover items mean the part that fit is taken back, the claim lock is released and
            // the entry stays claimable.
            if(!overflow.isEmpty()){ItemStack added=entry.item().clone();added.setAmount(added.getAmount()-overflow.get(0).getAmount());if(added.getAmount()>0)player.getInventory().removeItem(added);async(()->repo.unlockMailboxClaim(entryId,player.getUniqueId(),lock));plugin.lang().send(player,"errors.inventory-full");done.accept(false);return;}
            // By this point the items are already in the inventory; a failed finalization is
            // logged and counted toward safe mode, and the player gets no message.
            async(()->repo.completeMailboxClaim(entryId,player.getUniqueId(),lock)).whenComplete((ok,finalizeError)->main(()->{
                if(finalizeError!=null||!Boolean.TRUE.equals(ok)){
                    plugin.getLogger().severe("Mailbox claim finalization failed for "+player.getName()+" entry "+entryId+". Entry kept in CLAIMING for admin review.");
                    safeMode.databaseFailure(finalizeError!=null?finalizeError:new IllegalStateException("Mailbox finalization failed"));
                    done.accept(false);
                    return;
                }
                plugin.lang().send(player,"mailbox.claimed");
                done.accept(true);
            }));
        }));
    }
    /**
     * Does nothing while the economy is unavailable. Otherwise it loads at most 50 pending payouts
     * and marks each one as paying before the deposit, skipping any that cannot be marked. The
     * deposit then runs on the main thread, and the payout is marked paid or reset depending on
     * the result. The seller is told only when the deposit succeeded and they are online. A
     * repository error on one payout is counted and the loop moves on.
     */
    public void deliverPayouts(UUID sellerId){if(!economy.available()) return;async(()->repo.pendingPayouts(sellerId,50)).thenAccept(list->{for(var p:list){try{if(!repo.markPayoutPaying(p.id(),sellerId))continue;main(()->{boolean paid=false;try{paid=economy.deposit(sellerId,p.amount());}catch(Throwable t){plugin.getLogger().warning("Payout failed: "+t.getMessage());}final boolean ok=paid;async(()->{if(ok)repo.markPayoutPaid(p.id());else repo.resetPayout(p.id());return true;});Player online=Bukkit.getPlayer(sellerId);if(ok&&online!=null)plugin.lang().send(online,"auction.sold-payout",Map.of("price",plugin.money(p.amount())));});}catch(Exception e){safeMode.databaseFailure(e);}}}).exceptionally(e->{safeMode.databaseFailure(e);return null;});}
    /**
     * The material is upper-cased and checked with matchMaterial. The stored name then matches the
     * getType().name() values that sell passes to notifyWatchers.
     */
    public void addWatch(Player player,String material,double price){String m=material.toUpperCase();if(Material.matchMaterial(m)==null){plugin.lang().send(player,"errors.unknown-material");return;}async(()->repo.addWatch(player.getUniqueId(),m,price)).whenComplete((id,e)->main(()->{if(e!=null){fail(player,e);return;}plugin.lang().send(player,"watch.added",Map.of("material",m,"price",plugin.money(price)));}));}
    /**
     * An empty result means the code did not redeem.
     */
    public void linkDiscord(Player player,String code){async(()->repo.redeemDiscordCode(player.getUniqueId(),code)).whenComplete((ok,e)->main(()->{if(e!=null){fail(player,e);return;}if(ok.isEmpty()){plugin.lang().send(player,"discord.invalid-code");return;}plugin.lang().send(player,"discord.linked");}));}
    /**
     * Each run expires at most 200 due listings and releases purchase locks whose timeout has
     * passed; errors are only counted toward safe mode.
     */
    public void maintenance(){async(()->{int n=repo.expireDue(200);repo.recoverStaleLocks(System.currentTimeMillis());return n;}).exceptionally(e->{safeMode.databaseFailure(e);return 0;});}
    /**
     * The cutoff is at least 1 second, and the default of 5 moves pending rows older than 5,000 ms
     * to RECOVERY. A warning is logged only when something was moved or unlocked.
     */
    public void recoverStartup(){long cutoff=Math.max(1, plugin.getConfig().getLong("security.pending-recovery-seconds",5))*1000L; async(()->{int pending=repo.markStalePendingsForReview(System.currentTimeMillis()-cutoff); int locks=repo.recoverStaleLocks(System.currentTimeMillis()); if(pending>0||locks>0)plugin.getLogger().warning("Recovery: moved "+pending+" ambiguous pending listings to RECOVERY review and unlocked "+locks+" stale purchases. Use /ah recovery before returning any ambiguous item."); return true;}).exceptionally(e->{safeMode.databaseFailure(e);return false;});}

    /**
     * Each match gets an in-game message scheduled on the main thread if its player is online.
     * When DMs are enabled, the Discord lookup runs inline, and a failure is logged at fine level
     * without stopping the loop.
     */
    private void notifyWatchers(String material,double price,String seller,UUID id){async(()->repo.matchingWatches(material,price)).thenAccept(list->{for(var row:list){main(()->{Player p=Bukkit.getPlayer(row.playerUuid());if(p!=null)plugin.lang().send(p,"watch.match",Map.of("material",material,"price",plugin.money(price),"seller",seller,"id",shortId(id)));});if(plugin.configs().discord().getBoolean("notifications.watchlist-dm",true))try{repo.discordId(row.playerUuid()).ifPresent(discordId->plugin.discord().directMessage(discordId,"🔔 **Watchlist match**: "+material+" for **"+plugin.money(price)+"** by **"+seller+"** (`"+shortId(id)+"`)."));}catch(Exception e){plugin.getLogger().fine("Watchlist Discord lookup failed: "+e.getMessage());}}}).exceptionally(e->{safeMode.databaseFailure(e);return null;});}
    /**
     * The error is counted only when it is non-null, but the player always gets the generic
     * internal error.
     */
    private void fail(Player p,Throwable t){if(t!=null)safeMode.databaseFailure(t);plugin.lang().send(p,"errors.internal");}
    /**
     * main runs its task on the main thread's next tick. async runs the task on the repository's
     * database executor and wraps checked exceptions in a RuntimeException, so every failure
     * reaches whenComplete or exceptionally as an exceptional completion.
     */
    private void main(Runnable r){Bukkit.getScheduler().runTask(plugin,r);}private <T> CompletableFuture<T> async(ThrowingSupplier<T> task){return CompletableFuture.supplyAsync(()->{try{return task.get();}catch(Exception e){throw new RuntimeException(e);}},repo.database().executor());}
    /**
     * shortId keeps the first 8 characters of the UUID string, which is its first hex group.
     */
    @FunctionalInterface private interface ThrowingSupplier<T>{T get()throws Exception;}private static String shortId(UUID id){return id.toString().substring(0,8);}
}
