/*
 * Groups voice commands by id under a named set, and each set takes a sequential id from a static
 * counter. createCommand validates its input, then either adds a new command or merges the phrase
 * and display string into the command that already has that id. enableCommand toggles one command
 * and setEnabled toggles the whole set.
 */
package com.ixnotec.speechanywhere;

import java.security.InvalidParameterException;
import java.util.HashMap;

public class CommandSet {
    public String name;
    public String description;
    public HashMap<String, Command> commands;
    public String id;
    public boolean enabled = false;

    /**
     * Rejects a null or empty name and turns a null description into an empty one. The set starts
     * enabled even though the field defaults to false.
     */
    public CommandSet(String name, String description) {
        if (name == null || name.equals("")) {
            throw new InvalidParameterException("CommandSet constructor: name cannot be null or empty");
        }
        this.name = name;

        if (description == null) {
            description = "";
        }
        this.description = description;
        id = internal_getNextId();
        enabled = true;

        commands = new HashMap<>();
    }

    private Object[] internal_commandsAsArray() {
        return commands.values().toArray();
    }

    /**
     * Static counter shared by every CommandSet; each internal_getNextId call uses it and then
     * increments it, giving CommandGroup0, CommandGroup1 and so on in creation order.
     */
    public static int _nextNumber = 0;

    public static String internal_getNextId() {
        return new StringBuilder("CommandGroup").append(_nextNumber++).toString();
    }

    public void createCommand(String id, String phrase, String displayString, String description) {
        if (id == null || id.equals("")) {
            throw new InvalidParameterException("createCommand: id cannot be null or empty");
        }
        if (phrase == null || phrase.equals("")) {
            throw new InvalidParameterException("createCommand: phrase cannot be null or empty");
        }
        // A repeated id does not replace the command: its phrase becomes an alternative, so "next"
        // followed by "forward" gives "next|forward".
        if (commands.containsKey(id)) {
            Command existing = commands.get(id);
            existing.set(description, phrase, displayString);
        } else {
            Command command = new Command(id, description, phrase, displayString, true);
            commands.put(id, command);
        }
    }

    /**
     * Throws IllegalStateException for an unknown id rather than ignoring it.
     */
    public void enableCommand(String id, boolean enable) {
        if (commands.containsKey(id)) {
            commands.get(id).enabled = enable;
        } else {
            throw new IllegalStateException("Command set does not contain command with id \"" + id + "\".");
        }
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static class Command {
        public String id;
        public String description = "";
        public String phrase;
        public String displayString = "";
        public boolean enabled;

        public Command(String id, String desc, String phrase, String display, boolean enabled) {
            this.id = id;
            if (desc == null) {
                desc = "";
            }
            this.description = desc;
            this.phrase = phrase;
            this.enabled = enabled;
            if (display == null || display.equals("")) {
                display = "";
            }
            this.displayString = display;
        }

        public void set(String desc, String phrase, String display) {
            if (desc == null) {
                desc = "";
            }
            if (phrase == null) {
                phrase = "";
            }
            if (display == null) {
                display = "";
            }
            // Alternatives are joined with '|', but an empty current phrase is replaced outright,
            // so no leading separator appears.
            if (this.phrase == null || this.phrase.equals("")) {
                this.phrase = phrase;
            } else {
                this.phrase = this.phrase + "|" + phrase;
            }

            // Display strings are joined even when empty, so "a" merged with a null display
            // becomes "a|".
            this.displayString += "|" + display;

            // Keeps the first non-empty description and ignores later ones.
            if (this.description == null || this.description.equals("")) {
                this.description = desc;
            }
        }
    }
}
