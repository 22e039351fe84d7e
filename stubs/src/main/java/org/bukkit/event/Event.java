// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

/** Something that happened, handed to the listeners. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether the server should go on with what the event is about. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
