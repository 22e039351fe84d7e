// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

/** Providers of services such as an economy. */
public interface ServicesManager {

    /** Registers a provider and fires ServiceRegisterEvent. */
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority registration of {@code service}, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
