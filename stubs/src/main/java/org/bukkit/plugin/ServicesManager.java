// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.plugin;

public interface ServicesManager {
    /** Null when no provider is registered for the service. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
