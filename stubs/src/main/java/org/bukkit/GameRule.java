// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class GameRule<T> {
    private static final Map<String, GameRule<?>> GAME_RULES = new HashMap<>();

    /**
     * The only rule registered, so getByName gives null for other vanilla rule names, unlike
     * Bukkit.
     */
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> clazz) {
        this.name = Objects.requireNonNull(name, "name");
        this.type = Objects.requireNonNull(clazz, "clazz");
        GAME_RULES.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "GameRule{key=" + name + ", type=" + type + '}';
    }

    public static GameRule<?> getByName(String rule) {
        Objects.requireNonNull(rule, "rule");
        return GAME_RULES.get(rule);
    }
}
