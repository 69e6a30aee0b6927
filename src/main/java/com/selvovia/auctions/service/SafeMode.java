/*
 * Counts consecutive transaction errors and, once a configured threshold is reached, sets a flag
 * that the service checks before selling and buying. A success resets only the count; the flag
 * stays set until reset clears both.
 */
package com.selvovia.auctions.service;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public final class SafeMode {
    private final JavaPlugin plugin; private final AtomicInteger consecutiveErrors=new AtomicInteger(); private final AtomicBoolean active=new AtomicBoolean(false);
    public SafeMode(JavaPlugin plugin){this.plugin=plugin;}
    public boolean active(){return active.get();}
    public void success(){consecutiveErrors.set(0);}
    /**
     * With a threshold of 5, errors 1 to 4 only log and error 5 sets the flag. compareAndSet logs
     * the entry message once even when errors race. With safe mode disabled, the count still grows
     * but the flag is never set.
     */
    public void databaseFailure(Throwable error){int n=consecutiveErrors.incrementAndGet();plugin.getLogger().severe("ForgeAuctions transaction error #"+n+": "+error.getMessage()); boolean enabled=plugin.getConfig().getBoolean("security.safe-mode.enabled",true); int max=Math.max(1,plugin.getConfig().getInt("security.safe-mode.max-consecutive-transaction-errors",5)); if(enabled&&n>=max&&active.compareAndSet(false,true))plugin.getLogger().severe("ForgeAuctions entered SAFE MODE. Buying and selling are locked until /ah reload or restart.");}
    public void reset(){consecutiveErrors.set(0);active.set(false);}
}
