// Stand-in for the core plug-in: the language service behind API.lang().
package Vystorm.vystorm_core.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Hands out one {@link Lang} per plug-in and holds the core's own texts. */
public class LangInterface {
    private final Lang core;
    private final Map<String, Lang> plugins = new ConcurrentHashMap<>();

    public LangInterface() {
        ClassLoader loader = LangInterface.class.getClassLoader();
        this.core = new Lang("vystorm", "lang/core_%s.yml", loader::getResourceAsStream);
    }

    /** Loads (or reloads) the plug-in's language files from its jar. */
    public Lang register(Plugin plugin) {
        Lang lang = Lang.of(plugin);
        plugins.put(plugin.getName(), lang);
        return lang;
    }

    /** The texts a plug-in registered, or null. */
    public Lang of(Plugin plugin) {
        return plugins.get(plugin.getName());
    }

    public void unregister(Plugin plugin) {
        if (plugins.remove(plugin.getName()) != null) Lang.forget(plugin.getName());
    }

    /** The core's own texts (menu.home, menu.back, category titles). */
    public Lang core() {
        return core;
    }
}
