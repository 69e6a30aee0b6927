// Stand-in for JDA: Discord's gateway cannot be reached here, so this replaces the library at the
// level the plug-in reaches by reflection. Written from those calls; not the real source.
package net.dv8tion.jda.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class JDABuilder {
    private final List<Object> listeners = new ArrayList<>();

    private JDABuilder() {}

    public static JDABuilder createLight(String token, Collection<?> intents) { return new JDABuilder(); }

    public JDABuilder addEventListeners(Object... added) {
        listeners.addAll(Arrays.asList(added));
        return this;
    }

    public JDA build() { return new JDA(listeners); }
}
