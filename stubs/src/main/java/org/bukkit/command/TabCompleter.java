// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
