// Stand-in for the core plug-in: the plug-in class that binds the API.
package Vystorm.vystorm_core;

import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/** The core stand-in: binds its {@link API} on enable and unbinds it on disable. */
public class CorePlugin extends JavaPlugin {
    public static final String VERSION = "1.0.0";
    public static final Set<String> CAPABILITIES =
            Set.of("area-flags", "placeholder-rankings", "world-pick", "panel-fallback-context");

    private API api;

    @Override
    public void onEnable() {
        api = new API(VERSION, CAPABILITIES);
        api.start(this);
        CoreApi.bind(api);
    }

    @Override
    public void onDisable() {
        if (api != null) api.web().stop();
        CoreApi.unbind();
        api = null;
    }

    public API api() {
        return api;
    }
}
