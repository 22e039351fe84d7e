// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.plugin.RegisteredServiceProvider;

public class ServiceRegisterEvent extends Event {

    private final RegisteredServiceProvider<?> provider;

    public ServiceRegisterEvent(RegisteredServiceProvider<?> provider) {
        this.provider = provider;
    }

    public RegisteredServiceProvider<?> getProvider() {
        return provider;
    }
}
