// Stand-in for the Paper server API: a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;
import java.util.stream.Stream;

public class Command {
    private final String name;
    private final List<String> aliases;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** The lower-case name followed by the aliases. */
    public List<String> getLabels() {
        return Stream.concat(Stream.of(name), aliases.stream()).map(String::toLowerCase).toList();
    }
}
