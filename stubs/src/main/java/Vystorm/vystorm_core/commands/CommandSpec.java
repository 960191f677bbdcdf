// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

/**
 * A declarative command tree node: name, aliases, permission, visibility gate, arguments,
 * subcommands and what runs. Built with {@link #command(String)}.
 */
public final class CommandSpec {
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final BooleanSupplier visibleWhen;
    private final boolean playerOnly;
    private final List<Arg<?>> args;
    private final List<CommandSpec> subs;
    private final Consumer<CommandContext> executes;

    private CommandSpec(Builder builder) {
        this.name = builder.name;
        this.aliases = List.copyOf(builder.aliases);
        this.permission = builder.permission;
        this.visibleWhen = builder.visibleWhen;
        this.playerOnly = builder.playerOnly;
        this.args = List.copyOf(builder.args);
        List<CommandSpec> built = new ArrayList<>();
        for (Builder sub : builder.subs) built.add(sub.build());
        this.subs = List.copyOf(built);
        this.executes = builder.executes;
    }

    public static Builder command(String name) {
        return new Builder(name);
    }

    public String name() { return name; }

    public List<String> aliases() { return aliases; }

    public String permission() { return permission; }

    public boolean playerOnly() { return playerOnly; }

    public List<Arg<?>> args() { return args; }

    public List<CommandSpec> subs() { return subs; }

    public Consumer<CommandContext> executes() { return executes; }

    /** Whether the node's gate is open (no gate: always). */
    public boolean visible() {
        try {
            return visibleWhen == null || visibleWhen.getAsBoolean();
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /** Whether the sender may use the node (no permission: everybody). */
    public boolean permitted(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** The visible subcommand called (or aliased) {@code word}, ignoring case. */
    public CommandSpec sub(String word) {
        for (CommandSpec sub : subs) {
            if (!sub.visible()) continue;
            if (sub.name.equalsIgnoreCase(word)) return sub;
            for (String alias : sub.aliases) if (alias.equalsIgnoreCase(word)) return sub;
        }
        return null;
    }

    /** Builder; every call changes the builder and returns it. */
    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private String permission;
        private BooleanSupplier visibleWhen;
        private boolean playerOnly;
        private final List<Arg<?>> args = new ArrayList<>();
        private final List<Builder> subs = new ArrayList<>();
        private Consumer<CommandContext> executes;

        private Builder(String name) {
            this.name = name.toLowerCase(Locale.ROOT);
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder aliases(String... aliases) {
            for (String alias : aliases) this.aliases.add(alias.toLowerCase(Locale.ROOT));
            return this;
        }

        /** Hides the node (from completion and use) while the gate is closed. */
        public Builder visibleWhen(BooleanSupplier visibleWhen) {
            this.visibleWhen = visibleWhen;
            return this;
        }

        public Builder playerOnly() {
            this.playerOnly = true;
            return this;
        }

        /** Adds an argument; optional arguments must come last. */
        public Builder arg(Arg<?> arg) {
            if (!arg.isOptional() && args.stream().anyMatch(Arg::isOptional))
                throw new IllegalArgumentException("required argument " + arg.name() + " after an optional one");
            args.add(arg);
            return this;
        }

        public Builder executes(Consumer<CommandContext> executes) {
            this.executes = executes;
            return this;
        }

        /** Adds a subcommand shaped by {@code shape}. */
        public Builder sub(String name, Consumer<Builder> shape) {
            Builder sub = new Builder(name);
            shape.accept(sub);
            subs.add(sub);
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(this);
        }
    }
}
