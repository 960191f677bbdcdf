// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A typed command argument. Instances are immutable: {@link #optional()} and {@link #suggests} return copies. */
public final class Arg<T> {
    enum Type { WORD, INTEGER, PLAYER_NAME }

    private final String name;
    private final Type type;
    private final int min;
    private final int max;
    private final boolean optional;
    private final BiFunction<CommandContext, String, List<String>> suggestions;

    private Arg(String name, Type type, int min, int max, boolean optional,
                BiFunction<CommandContext, String, List<String>> suggestions) {
        this.name = name;
        this.type = type;
        this.min = min;
        this.max = max;
        this.optional = optional;
        this.suggestions = suggestions;
    }

    /** One word of text. */
    public static Arg<String> word(String name) {
        return new Arg<>(name, Type.WORD, 0, 0, false, null);
    }

    /** A whole number from min to max. */
    public static Arg<Integer> integer(String name, int min, int max) {
        return new Arg<>(name, Type.INTEGER, min, max, false, null);
    }

    /** A player name (3 to 16 letters, digits or underscores); online names are suggested. */
    public static Arg<String> playerName(String name) {
        return new Arg<>(name, Type.PLAYER_NAME, 0, 0, false, null);
    }

    public Arg<T> optional() {
        return new Arg<>(name, type, min, max, true, suggestions);
    }

    /** Suggestions from the context so far and the typed prefix; the core filters them by prefix. */
    public Arg<T> suggests(BiFunction<CommandContext, String, List<String>> suggestions) {
        return new Arg<>(name, type, min, max, optional, suggestions);
    }

    public String name() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

    /** The value of a typed token; throws IllegalArgumentException with a message when it is not valid. */
    public Object parse(String token) {
        return switch (type) {
            case WORD -> token;
            case INTEGER -> {
                int value;
                try {
                    value = Integer.parseInt(token);
                } catch (NumberFormatException notNumber) {
                    throw new IllegalArgumentException("'" + token + "' is not a whole number");
                }
                if (value < min || value > max)
                    throw new IllegalArgumentException(name + " must be " + (max == Integer.MAX_VALUE
                            ? "at least " + min : "between " + min + " and " + max));
                yield value;
            }
            case PLAYER_NAME -> {
                if (!token.matches("[A-Za-z0-9_]{1,16}"))
                    throw new IllegalArgumentException("'" + token + "' is not a player name");
                yield token;
            }
        };
    }

    /** Suggestions for the prefix (unfiltered). */
    public List<String> suggest(CommandContext context, String prefix) {
        if (suggestions != null) {
            List<String> offered = suggestions.apply(context, prefix);
            return offered == null ? List.of() : offered;
        }
        if (type == Type.PLAYER_NAME) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            return names;
        }
        return List.of();
    }

    /** "<name>" or "[name]" for usage lines. */
    public String usage() {
        return optional ? "[" + name + "]" : "<" + name + ">";
    }
}
