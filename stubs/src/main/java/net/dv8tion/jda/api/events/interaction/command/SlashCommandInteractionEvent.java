// Stand-in for JDA: Discord's gateway cannot be reached here, so this replaces the library at the
// level the plug-in reaches by reflection. Written from those calls; not the real source.
package net.dv8tion.jda.api.events.interaction.command;

import java.util.function.Consumer;

/** One use of a slash command; the edited reply goes to the given consumer. */
public class SlashCommandInteractionEvent {
    private final String name;
    private final String userId;
    private final String query;
    private final Consumer<String> replies;

    public SlashCommandInteractionEvent(String name, String userId, String query, Consumer<String> replies) {
        this.name = name;
        this.userId = userId;
        this.query = query;
        this.replies = replies;
    }

    public String getName() { return name; }
    public User getUser() { return new User(userId); }
    public Action deferReply(boolean ephemeral) { return new Action(() -> {}); }
    public Hook getHook() { return new Hook(); }

    /** Null when the command was given no such option; this stand-in's commands take one, the query. */
    public Option getOption(String option) { return query == null ? null : new Option(query); }

    public record User(String getId) {}

    public record Option(String getAsString) {}

    public record Action(Runnable onQueue) {
        public void queue() { onQueue.run(); }
    }

    public class Hook {
        public Action editOriginal(String text) { return new Action(() -> replies.accept(text)); }
    }
}
