/*
 * Wraps a Vault economy provider that is reached only through reflection, so this class has no
 * compile-time dependency on Vault. hook() must return true before balance, withdraw or deposit
 * are used. It looks up the registered Economy service, keeps the provider and three Method
 * handles, and on any failure leaves the bridge unavailable. The money calls share those cached
 * handles and turn any reflective or provider exception into an IllegalStateException.
 */
package com.selvovia.auctions.economy;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyBridge {
    private final JavaPlugin plugin;
    /**
     * Null until hook() succeeds; available() and ensureAvailable() treat null as "not hooked".
     */
    private Object economy;
    private Class<?> economyClass;
    private Method getBalance;
    private Method withdraw;
    private Method deposit;

    public EconomyBridge(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // Vault's Economy interface is resolved reflectively at runtime.
    @SuppressWarnings("unchecked")
    public boolean hook() {
        try {
            economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            // The unchecked cast lets a Class<?> found by name be passed to getRegistration, which
            // expects a typed Class; a null registration means no economy service is registered.
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration((Class<Object>) economyClass);
            if (registration == null || registration.getProvider() == null) {
                return false;
            }
            economy = registration.getProvider();
            getBalance = economyClass.getMethod("getBalance", OfflinePlayer.class);
            withdraw = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            deposit = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            // getName is looked up only for this log line, but if it throws, the catch below still
            // clears economy even though all three handles were found.
            plugin.getLogger().info("Vault economy provider hooked: " + economyClass.getMethod("getName").invoke(economy));
            return true;
        } catch (Throwable exception) {
            plugin.getLogger().warning("Vault economy not available: " + exception.getMessage());
            // Needed because economy may already have been assigned when a later step threw.
            economy = null;
            return false;
        }
    }

    public boolean available() {
        return economy != null;
    }

    public double balance(Player player) {
        ensureAvailable();
        try {
            return ((Number) getBalance.invoke(economy, player)).doubleValue();
        } catch (Exception exception) {
            throw new IllegalStateException("Economy balance failed", exception);
        }
    }

    public boolean withdraw(Player player, double amount) {
        ensureAvailable();
        try {
            Object response = withdraw.invoke(economy, player, amount);
            // The provider's response object is inspected reflectively; a refused withdrawal
            // returns false, while reflective or provider errors throw.
            return (Boolean) response.getClass().getMethod("transactionSuccess").invoke(response);
        } catch (Exception exception) {
            throw new IllegalStateException("Economy withdraw failed", exception);
        }
    }

    public boolean deposit(UUID uuid, double amount) {
        ensureAvailable();
        try {
            // Resolving an OfflinePlayer from the UUID means the recipient need not be online to
            // receive the deposit.
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            Object response = deposit.invoke(economy, player, amount);
            return (Boolean) response.getClass().getMethod("transactionSuccess").invoke(response);
        } catch (Exception exception) {
            throw new IllegalStateException("Economy deposit failed", exception);
        }
    }

    private void ensureAvailable() {
        if (economy == null) throw new IllegalStateException("No Vault economy provider is hooked");
    }
}
