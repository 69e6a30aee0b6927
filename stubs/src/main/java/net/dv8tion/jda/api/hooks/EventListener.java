// Stand-in for JDA: Discord's gateway cannot be reached here, so this replaces the library at the
// level the plug-in reaches by reflection. Written from those calls; not the real source.
package net.dv8tion.jda.api.hooks;

public interface EventListener {
    void onEvent(Object event);
}
