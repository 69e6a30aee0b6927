// Stand-in for JDA: Discord's gateway cannot be reached here, so this replaces the library at the
// level the plug-in reaches by reflection. Written from those calls; not the real source.
package net.dv8tion.jda.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dv8tion.jda.api.hooks.EventListener;

/** A running bot; the host hands the console's slash commands to every running one. */
public class JDA {
    private static final List<JDA> RUNNING = new CopyOnWriteArrayList<>();
    private final List<Object> listeners;

    JDA(List<Object> listeners) {
        this.listeners = List.copyOf(listeners);
        RUNNING.add(this);
    }

    /** Gives the event to the listeners of every running bot; false when none runs. */
    public static boolean dispatch(Object event) {
        for (JDA jda : RUNNING) for (Object listener : jda.listeners) ((EventListener) listener).onEvent(event);
        return !RUNNING.isEmpty();
    }

    public void shutdownNow() { RUNNING.remove(this); }
}
