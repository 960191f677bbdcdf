// Stand-in for the core plug-in: the compatibility service behind API.compat().
package Vystorm.vystorm_core.compat;

public class CompatInterface {
    private final PlatformCompatInterface platform = new PlatformCompatInterface();
    private final ServerCompat server = new ServerCompat();
    private final InventoryCompat inventory = new InventoryCompat();
    private final GameplayCompat gameplay = new GameplayCompat();

    public PlatformCompatInterface platform() {
        return platform;
    }

    public ServerCompat server() {
        return server;
    }

    public InventoryCompat inventory() {
        return inventory;
    }

    public GameplayCompat gameplay() {
        return gameplay;
    }
}
