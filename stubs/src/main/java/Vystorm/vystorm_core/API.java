// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import Vystorm.vystorm_core._advancedMethods.particleHandler.ParticleInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.DataInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.PriorityInterface;
import Vystorm.vystorm_core._uiMethods.GuiInterface;
import Vystorm.vystorm_core._uiMethods.admin.AdminInterface;
import Vystorm.vystorm_core._uiMethods.chat.ChatActions;
import Vystorm.vystorm_core._uiMethods.chat.MessageInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingsInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandInterface;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.item.ItemsInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.LangInterface;
import Vystorm.vystorm_core.player.PlayerInterface;
import Vystorm.vystorm_core.region.AreaInterface;
import Vystorm.vystorm_core.resource.ResourceInterface;
import Vystorm.vystorm_core.schedule.TaskInterface;
import Vystorm.vystorm_core.web.WebService;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The core's services, as {@link CoreApi#api()} hands them out. */
public class API {
    private final String version;
    private final Set<String> capabilities;

    private final LangInterface lang = new LangInterface();
    private final AdminInterface admin = new AdminInterface();
    private final CompatInterface compat = new CompatInterface();
    private final CommandInterface command = new CommandInterface();
    private final TaskInterface tasks = new TaskInterface();
    private final DialogInterface dialogs = new DialogInterface();
    private final GuiInterface gui = new GuiInterface(lang.core());
    private final SettingsInterface settings = new SettingsInterface(dialogs);
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final AreaInterface area = new AreaInterface();
    private final DataInterface data = new DataInterface();
    private final MessageInterface message = new MessageInterface();
    private final PriorityInterface priority = new PriorityInterface();
    private final ParticleInterface particle = new ParticleInterface();
    private final PlayerInterface player = new PlayerInterface();
    private final ItemsInterface items = new ItemsInterface();
    private final ResourceInterface ressource = new ResourceInterface();
    private final WebService web = new WebService();

    public API(String version, Set<String> capabilities) {
        this.version = version;
        this.capabilities = Set.copyOf(capabilities);
        gui.panels().texts((plugin, viewer, key, values) -> {
            Lang texts = lang.of(plugin);
            return texts == null ? key : texts.plain(viewer, key, values);
        });
        gui.panels().dialogs(dialogs);
    }

    /** Hooks the services into the server for the core plug-in: inventory routing and chat callbacks. */
    public void start(Plugin core) {
        web.start();
        gui.listen(core);
        command.register(core, lang.core(), CommandSpec.command(ChatActions.CALLBACK_COMMAND).playerOnly()
                .arg(Arg.word("token"))
                .executes(ctx -> message.chat().run(ctx.player(), ctx.get("token")))
                .build());
    }

    /** Drops everything a plug-in registered (its tasks, menus, dialogs, handlers, ...). */
    public void release(Plugin plugin) {
        tasks.closeAll(plugin);
        priority.stages().unregisterAll(plugin);
        gui.unregisterMenus(plugin);
        gui.releaseInventories(plugin);
        gui.playerMenu().unregisterAll(plugin);
        dialogs.removeAll(plugin);
        settings.unregisterAll(plugin);
        settings.config().unregister(plugin);
        placeholders.unregisterAll(plugin);
        area.flags().unregisterAll(plugin);
        admin.unregisterAll(plugin);
        admin.diagnostics().unregisterAll(plugin);
        data.migrationPreviews().unregisterAll(plugin);
        command.unregisterAll(plugin);
        lang.unregister(plugin);
    }

    public String version() { return version; }

    public Set<String> capabilities() { return capabilities; }

    public LangInterface lang() { return lang; }

    public AdminInterface admin() { return admin; }

    public CompatInterface compat() { return compat; }

    public CommandInterface command() { return command; }

    public TaskInterface tasks() { return tasks; }

    public DialogInterface dialogs() { return dialogs; }

    public GuiInterface gui() { return gui; }

    public SettingsInterface settings() { return settings; }

    public PlaceholderInterface placeholders() { return placeholders; }

    public AreaInterface area() { return area; }

    public DataInterface data() { return data; }

    public MessageInterface message() { return message; }

    public PriorityInterface priority() { return priority; }

    public ParticleInterface particle() { return particle; }

    public PlayerInterface player() { return player; }

    public ItemsInterface items() { return items; }

    public ResourceInterface ressource() { return ressource; }

    public WebService web() { return web; }

    /**
     * Adds the directory menu "<plugin-lower>:tutorial": a dialog listing the plug-in's other
     * directory menus with a button to open each.
     */
    public void registerTutorial(Plugin plugin) {
        gui.registerMenu(plugin, "tutorial", plugin.getName() + " tutorial", Material.BOOK, viewer -> true,
                viewer -> openTutorial(plugin, viewer), null, null);
    }

    private void openTutorial(Plugin plugin, Player viewer) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        List<DialogBody> body = new ArrayList<>();
        List<DialogButton> buttons = new ArrayList<>();
        for (GuiInterface.Menu menu : gui.menus(viewer, null)) {
            if (!menu.key().startsWith(prefix) || menu.id().equals("tutorial")) continue;
            String title = Lang.resolve(menu.titleRef(), viewer);
            if (menu.descriptionRef() != null)
                body.add(DialogBody.plainMessage(Component.text(title + ": " + Lang.resolve(menu.descriptionRef(), viewer))));
            buttons.add(new DialogButton(Component.text(title), (p, response) -> gui.openMenu(p, menu.key())));
        }
        dialogs.open(plugin, viewer, new DialogRequest(Component.text(plugin.getName()), body, List.of(), buttons,
                Player::isOnline, () -> {}));
    }
}
