/*
 * Serves the plugin's player web pages for towers, furnaces and combos, and pushes change notices
 * to their owners. Each route resolves the request language and checks the path id and body before
 * handing world access to req.sync. Failures are thrown as WebException with a translated message,
 * so the status code and the text come from the same language key. Change notices are batched:
 * changed marks an owner in a shared dirty set, and a repeating timer drains that set and pushes
 * the new revision number to each marked owner. The module snapshot and the structures route both
 * report the current revision, so a client can tell whether its data is stale.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.web.WebException;
import Vystorm.vystorm_core.web.WebModule;
import Vystorm.vystorm_core.web.WebRequest;
import Vystorm.vystorm_core.web.WebResponse;
import Vystorm.vystorm_core.web.WebRoute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * BlockIntegrations' web module {@value #MODULE}: structure lists, the
 * mechanics guide, tower loot and upgrades for towers, furnaces and combos.
 * Changes are pushed to owners in batches as a revision counter.
 */
final class BlocksWeb implements StructureWeb {

    /**
     * Module id used for registering, opening or linking, pushing and unregistering, so all four
     * calls must use this same value.
     */
    static final String MODULE = "blocks";
    /** List cap per response; beyond it the list is cut and a {@code *Truncated} flag is set. */
    static final int LIST_LIMIT = 300;

    /** Push batch interval: changes within it collapse into a single revision. */
    private static final long FLUSH_TICKS = 40L;

    private final BlockIntegrations plugin;
    private final Lang lang;
    /**
     * Owners with a pending change notice. It is a concurrent key set so changed can add while
     * flush drains, and an owner marked several times in one interval is held only once.
     */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /**
     * Starts at 1 and is incremented only by a flush that has owners, so the first pushed revision
     * is 2, while snapshots before that report 1.
     */
    private final AtomicLong revision = new AtomicLong(1);
    /** Runs the flush timer; {@link TaskGroup#close()} stops it. */
    private final TaskGroup tasks;

    /**
     * Private, so register is the only way in and every instance gets its module registered and
     * its flush timer started.
     */
    private BlocksWeb(BlockIntegrations plugin) {
        this.plugin = plugin;
        this.lang = plugin.lang();
        // Task group scoped to the plugin host; shutdown closes it to stop the flush timer.
        this.tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/Web");
    }

    /** Registers the web module and starts the push batcher. */
    static BlocksWeb register(BlockIntegrations plugin) {
        // The module is registered before the timer starts. The timer first fires after 40 ticks
        // and then every 40 ticks.
        BlocksWeb web = new BlocksWeb(plugin);
        // Registers the routes built by module under the plugin host.
        plugin.core().web().register(plugin.host(), web.module());
        web.tasks.timer(FLUSH_TICKS, FLUSH_TICKS, web::flush);
        return web;
    }

    private WebModule module() {
        // GET routes only read. All four POST routes require the player to be online and cap the
        // body at 256. The admin listing additionally needs the admin permission.
        return WebModule.builder(MODULE, lang.ref("web.module.title"))
                .description(lang.ref("web.module.description"))
                .snapshot(ctx -> Map.of("changed", changedEvent()))
                .route(WebRoute.get("/structures", this::structures).rateLimit(90).build())
                .route(WebRoute.get("/guide", this::guide).rateLimit(30).build())
                .route(WebRoute.get("/towers/{id}/loot", this::loot).rateLimit(60).build())
                .route(WebRoute.post("/towers/{id}/upgrade", req -> upgrade(req, "tower"))
                        .requiresOnline().rateLimit(30).maxBody(256).build())
                .route(WebRoute.post("/furnaces/{id}/upgrade", req -> upgrade(req, "furnace"))
                        .requiresOnline().rateLimit(30).maxBody(256).build())
                .route(WebRoute.post("/combos/{id}/upgrade", req -> upgrade(req, "combo"))
                        .requiresOnline().rateLimit(30).maxBody(256).build())
                .route(WebRoute.post("/towers/{id}/loot/take", this::takeLoot)
                        .requiresOnline().rateLimit(60).maxBody(256).build())
                .route(WebRoute.get("/admin/structures", this::adminStructures)
                        .permission("blockintegrations.admin").rateLimit(30).build())
                .build();
    }

    // ---------------------------------------------------------------- Surface

    @Override
    public void changed(UUID owner) {
        // Only marks the owner; nothing is sent until the next flush. Five changes for one owner
        // within 40 ticks still produce one push.
        dirty.add(owner);
    }

    @Override
    public boolean available() {
        return plugin.core().web().available();
    }

    @Override
    public void open(Player player, String subPath) {
        // A null subPath is sent as an empty path. The callback sends the web.unavailable message,
        // and openOrLink decides when to call it.
        plugin.core().web().openOrLink(player, MODULE, subPath == null ? "" : subPath,
                () -> lang.send(player, "web.unavailable"));
    }

    @Override
    public void shutdown() {
        // The timer is closed before the set is cleared, so a later flush cannot push the entries
        // being discarded.
        tasks.close();
        dirty.clear();
        // Unregister failures are swallowed so shutdown finishes even if the web core refuses the
        // call.
        try {
            plugin.core().web().unregister(plugin.host(), MODULE);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Timer callback that does nothing when no owner is marked.
     */
    private void flush() {
        if (dirty.isEmpty()) return;
        // Copies the set first and then removes only the copied owners. An owner first marked
        // during the push loop stays in the set for the next flush instead of being lost.
        List<UUID> owners = List.copyOf(dirty);
        dirty.removeAll(owners);
        // One revision per batch: the event carries no per-owner payload.
        JsonObject event = changedEvent(revision.incrementAndGet());
        for (UUID owner : owners) {
            try {
                // A push that throws is logged at low level and the loop moves on to the next
                // owner. The failed owner is not marked again.
                plugin.core().web().push(owner, MODULE, "changed", event);
            } catch (RuntimeException failure) {
                DebugMessages.low("[BlockIntegrations/Web] Web push failed: " + failure);
            }
        }
    }

    /**
     * Snapshot form: reports the current revision without incrementing it.
     */
    private JsonObject changedEvent() {
        return changedEvent(revision.get());
    }

    /**
     * The whole event payload is a single rev field.
     */
    private static JsonObject changedEvent(long rev) {
        JsonObject json = new JsonObject();
        json.addProperty("rev", rev);
        return json;
    }

    // ----------------------------------------------------------------- Routes

    /**
     * Everything the requesting player owns: towers with the tower limit,
     * furnaces and combos, plus the player's permission flags.
     */
    private WebResponse structures(WebRequest req) {
        // The language is resolved before req.sync, so it is available to every error message
        // inside the callback.
        String language = language(req);
        return WebResponse.json(req.sync(() -> {
            UUID playerId = req.playerId();
            Player player = Bukkit.getPlayer(playerId);
            JsonObject json = new JsonObject();
            // The admin and manageOthers flags are added only when the player is online; offline
            // clients get online false and neither flag.
            json.addProperty("online", player != null);
            if (player != null) {
                json.addProperty("admin", player.hasPermission("blockintegrations.admin"));
                json.addProperty("manageOthers", player.hasPermission("blockintegrations.furnaces.manage-others"));
            }
            // Fixed range of 64, the same value used as the range parameter in loot hints and take
            // refusals.
            json.addProperty("remoteRange", 64);
            // Lets the client compare this list against the rev carried in later pushes.
            json.addProperty("rev", revision.get());

            TowerManager towers = plugin.towerManager();
            List<Tower> ownTowers = towers.towersOwnedBy(playerId);
            JsonObject limit = new JsonObject();
            // owned counts every tower the player has, even when the list below is cut. With 350
            // towers, owned is 350, the towers array holds 300 and towersTruncated is true.
            limit.addProperty("owned", ownTowers.size());
            limit.addProperty("max", towers.maximumTowersPerPlayer());
            json.add("towerLimit", limit);
            // Passing the root object as parent makes the list helper write its truncation flag at
            // the top level.
            json.add("towers", towerList(ownTowers, language, json, "towersTruncated"));
            json.add("furnaces", furnaceList(plugin.furnaceManager().furnacesOwnedBy(playerId), language,
                    json, "furnacesTruncated"));
            json.add("combos", comboList(plugin.comboManager().combosOwnedBy(playerId), language,
                    json, "combosTruncated"));
            return json;
        }));
    }

    /** Mechanics reference for towers, combos and furnaces. */
    private WebResponse guide(WebRequest req) {
        // Read-only route; each manager builds its own section in the requested language.
        String language = language(req);
        return WebResponse.json(req.sync(() -> {
            JsonObject json = new JsonObject();
            json.add("towers", plugin.towerManager().webGuide(language));
            json.add("combos", plugin.comboManager().webGuide(language));
            json.add("furnaces", plugin.furnaceManager().webGuide(language));
            return json;
        }));
    }

    /**
     * Admin overview of all structures, optionally filtered by kind and by a
     * case-insensitive substring over owner/name/type/world. Each list is capped
     * at {@value #LIST_LIMIT}; the match counts are reported under {@code totals}.
     */
    private WebResponse adminStructures(WebRequest req) {
        String language = language(req);
        // A kind other than tower, furnace or combo matches none of the branches below, so the
        // response carries only online and limit.
        String kind = req.query("kind").orElse("").toLowerCase(java.util.Locale.ROOT);
        String filter = req.query("q").orElse("").trim().toLowerCase(java.util.Locale.ROOT);
        // The filter length is checked after trimming and is rejected with 400 before any world
        // work starts.
        if (filter.length() > 64) throw WebException.badRequest(lang.plain(language, BLOCKED));
        return WebResponse.json(req.sync(() -> {
            Player player = Bukkit.getPlayer(req.playerId());
            JsonObject json = new JsonObject();
            json.addProperty("online", player != null);
            json.addProperty("limit", LIST_LIMIT);
            if (kind.isEmpty() || kind.equals("tower")) {
                // The lists are built with a null parent, so the helpers do not cap them here.
                // Capping and counting happen in filtered: with 500 towers of which 420 match,
                // totals.towers is 420 and the array holds 300.
                json.add("towers", filtered(towerList(plugin.towerManager().allTowers(), language, null, null),
                        filter, json, "towers"));
            }
            if (kind.isEmpty() || kind.equals("furnace")) {
                json.add("furnaces", filtered(furnaceList(plugin.furnaceManager().allFurnaces(), language, null, null),
                        filter, json, "furnaces"));
            }
            if (kind.isEmpty() || kind.equals("combo")) {
                json.add("combos", filtered(comboList(plugin.comboManager().allCombos(), language, null, null),
                        filter, json, "combos"));
            }
            return json;
        }));
    }

    /** Loot view of one tower, for its owner or players with web access to it. */
    private WebResponse loot(WebRequest req) {
        String language = language(req);
        // The id is parsed before the sync call, so a malformed id fails with 400 without any
        // world lookup.
        BlockKey key = key(req, language);
        return WebResponse.json(req.sync(() -> {
            Player player = Bukkit.getPlayer(req.playerId());
            Tower tower = plugin.towerManager().tower(key);
            if (tower == null) throw WebException.notFound(lang.plain(language, UNKNOWN));
            // Ownership is compared by UUID, so an owner may view loot while offline. A non-owner
            // must be online and pass webAccess.
            boolean owner = req.playerId().equals(tower.owner());
            if (!owner && (player == null || !plugin.towerManager().webAccess(player, tower))) {
                throw WebException.forbidden(lang.plain(language, NOT_YOURS));
            }
            return lootJson(tower, player, language);
        }));
    }

    /**
     * Takes a tower's loot over the web: either one slot, checked against the
     * expected material and amount, or {@code all}. A full inventory or a
     * concurrent change answers 409.
     */
    private WebResponse takeLoot(WebRequest req) {
        String language = language(req);
        BlockKey key = key(req, language);
        TakeBody body = req.body(TakeBody.class);
        // all must be exactly true. A body with all set to false is judged as slot mode.
        boolean all = body != null && Boolean.TRUE.equals(body.all());
        // Slot mode needs a slot from 0 to 53, a material of at most 64 characters and an amount
        // from 1 to 127. For example, slot 3 with DIAMOND and amount 5 passes, while slot 54 falls
        // to 400.
        boolean slotMode = body != null && !all && body.slot() != null
                && body.slot() >= 0 && body.slot() < 54
                && body.material() != null && body.material().length() <= 64
                && body.amount() != null && body.amount() >= 1 && body.amount() <= 127;
        if (body == null || !(all || slotMode)) {
            throw WebException.badRequest(lang.plain(language, BLOCKED));
        }
        return WebResponse.json(req.sync(() -> {
            // Unlike loot, taking requires an online player; an offline one gets 409.
            Player player = online(req, language);
            Tower tower = plugin.towerManager().tower(key);
            // The tower is looked up here to return 404 and to rebuild the loot view after the
            // take.
            if (tower == null) throw WebException.notFound(lang.plain(language, UNKNOWN));

            // In all mode the slot, material and amount are passed as -1, null and 0.
            TowerManager.LootTake result = plugin.towerManager().takeLoot(player, key,
                    all ? -1 : body.slot(), all ? null : body.material(), all ? 0 : body.amount());
            // A blocker is a language key. NOT_YOURS maps to 403 and every other blocker to 409,
            // formatted with range 64.
            if (result.blocker() != null) {
                String message = lang.plain(language, result.blocker(),
                        "range", 64);
                throw result.blocker().equals(NOT_YOURS) ? WebException.forbidden(message)
                        : WebException.conflict(message);
            }
            // CHANGED is checked before the moved count, so a concurrent change answers 409 even
            // if some items moved.
            if (result.changed()) throw WebException.conflict(lang.plain(language, CHANGED));
            // Nothing moved: a full inventory picks the FULL message, otherwise the loot was
            // EMPTY.
            if (result.moved() <= 0) {
                throw WebException.conflict(lang.plain(language,
                        result.inventoryFull() ? FULL : EMPTY));
            }
            JsonObject json = new JsonObject();
            json.addProperty("moved", result.moved());
            // With moved above zero, a full inventory means only part was taken, which selects the
            // TAKEN_PARTLY message.
            json.addProperty("full", result.inventoryFull());
            json.addProperty("message", lang.plain(language,
                    result.inventoryFull() ? TAKEN_PARTLY : TAKEN, "moved", result.moved()));
            // The loot view after the take rides along.
            json.add("loot", lootJson(tower, player, language));
            return json;
        }));
    }

    /**
     * Applies an upgrade to a tower, furnace or combo for an online player with
     * web access to it. Refusals are mapped to 403/404/409 with a language key
     * as message; on success the updated structure view is returned.
     */
    private WebResponse upgrade(WebRequest req, String kind) {
        String language = language(req);
        BlockKey key = key(req, language);
        UpgradeBody body = req.body(UpgradeBody.class);
        // Every field must be present; the upgrade name may be at most 32 characters, level must
        // be 0 to 100 and cost must not be negative. Level 101 gives 400.
        if (body == null || body.upgrade() == null || body.upgrade().length() > 32
                || body.level() == null || body.cost() == null
                || body.level() < 0 || body.level() > 100 || body.cost() < 0) {
            throw WebException.badRequest(lang.plain(language, BLOCKED));
        }
        return WebResponse.json(req.sync(() -> {
            // Every upgrade kind needs the player online; offline answers 409.
            Player player = online(req, language);
            String upgradeKey;
            UpgradeResult result;
            // kind comes only from the three route lambdas, so combo is handled by the default
            // branch.
            switch (kind) {
                case "tower" -> {
                    TowerManager towers = plugin.towerManager();
                    Tower tower = towers.tower(key);
                    if (tower == null) throw WebException.notFound(lang.plain(language, UNKNOWN));
                    if (!towers.webAccess(player, tower)) {
                        throw WebException.forbidden(lang.plain(language, NOT_YOURS));
                    }
                    // The upgrade name is resolved only after the access check, so a non-owner
                    // sending an unknown name gets 403, not 400.
                    TowerUpgrade upgrade = enumByKey(TowerUpgrade.values(), body.upgrade(),
                            candidate -> candidate.configKey, language);
                    upgradeKey = upgrade.nameKey();
                    result = towers.applyUpgrade(player, key, upgrade,
                            body.level(), body.cost(), false);
                    // A GONE result for a still-registered but unloaded tower is
                    // reported as "not loaded" rather than "not complete".
                    if (result.outcome() == UpgradeResult.Outcome.GONE
                            && plugin.towerManager().tower(key) != null
                            && "unloaded".equals(towers.state(towers.tower(key)))) {
                        throw WebException.conflict(lang.plain(language, NOT_LOADED));
                    }
                    // A GONE result not caught by the unloaded case above means an incomplete
                    // tower.
                    if (result.outcome() == UpgradeResult.Outcome.GONE) {
                        throw WebException.conflict(lang.plain(language, "tower.not-complete"));
                    }
                    if (result.outcome() == UpgradeResult.Outcome.NO_PERMISSION) {
                        throw WebException.forbidden(lang.plain(language, "tower.no-upgrade-permission"));
                    }
                    if (result.outcome() == UpgradeResult.Outcome.NOT_UPGRADEABLE) {
                        throw WebException.conflict(lang.plain(language, "tower.starter-no-upgrades"));
                    }
                }
                // Each branch maps only its own special outcomes. Anything else, such as a tower
                // MAXED, falls through to the shared switch below.
                case "furnace" -> {
                    FurnaceManager furnaces = plugin.furnaceManager();
                    FurnaceIndex.Entry entry = furnaces.indexed(key);
                    if (entry == null) throw WebException.notFound(lang
                            .plain(language, UNKNOWN));
                    if (!furnaces.webAccess(player, entry.owner())) {
                        throw WebException.forbidden(lang.plain(language, NOT_YOURS));
                    }
                    FurnaceUpgrade upgrade = enumByKey(FurnaceUpgrade.values(), body.upgrade(),
                            candidate -> candidate.configKey, language);
                    upgradeKey = upgrade.nameKey();
                    result = furnaces.applyUpgrade(player, key, upgrade, body.level(), body.cost());
                    if (result.outcome() == UpgradeResult.Outcome.GONE) {
                        // When the chunk is loaded the furnace is gone; when it is not loaded, the
                        // not-loaded message is used.
                        throw WebException.conflict(lang.plain(language,
                                loaded(key) ? "furnace.gone" : NOT_LOADED));
                    }
                    if (result.outcome() == UpgradeResult.Outcome.NO_PERMISSION) {
                        throw WebException.forbidden(lang.plain(language, "furnace.no-upgrade-permission"));
                    }
                    if (result.outcome() == UpgradeResult.Outcome.MAXED) {
                        throw WebException.conflict(lang.plain(language, "furnace.maxed"));
                    }
                }
                default -> {
                    ComboManager combos = plugin.comboManager();
                    Combo combo = combos.combo(key);
                    if (combo == null) throw WebException.notFound(lang.plain(language, UNKNOWN));
                    if (!combos.webAccess(player, combo)) {
                        throw WebException.forbidden(lang.plain(language, NOT_YOURS));
                    }
                    ComboUpgrade upgrade = enumByKey(ComboUpgrade.values(), body.upgrade(),
                            candidate -> candidate.configKey, language);
                    upgradeKey = upgrade.nameKey();
                    result = combos.applyUpgrade(player, key, upgrade, body.level(), body.cost());
                    if (result.outcome() == UpgradeResult.Outcome.GONE) {
                        // Same loaded-chunk split as furnaces, with the combo wording.
                        throw WebException.conflict(lang.plain(language,
                                loaded(key) ? "combo.incomplete" : NOT_LOADED));
                    }
                    if (result.outcome() == UpgradeResult.Outcome.NO_PERMISSION) {
                        throw WebException.forbidden(lang.plain(language, "combo.no-upgrade"));
                    }
                }
            }
            // Shared mapping for outcomes the kind branches did not throw on.
            switch (result.outcome()) {
                // Furnaces get their own area-flag text, while towers and combos both get the
                // combo text.
                case AREA_DENIED -> throw WebException.forbidden(lang.plain(language,
                        "furnace".equals(kind) ? "area-flag.furnace-upgrades-desc"
                                : "area-flag.combos-desc"));
                case DENIED -> throw WebException.forbidden(lang.plain(language, NOT_YOURS));
                case UNSUPPORTED -> throw WebException.badRequest(lang.plain(language, BLOCKED));
                case STORAGE -> throw WebException.conflict(lang.plain(language, "upgrade-storage"));
                case MAXED -> throw WebException.conflict(lang.plain(language, "upgrade.maxed"));
                case CHANGED -> throw WebException.conflict(lang.plain(language, "upgrade.offer-changed"));
                case NEED_XP -> throw WebException.conflict(lang.plain(language, "upgrade.need-xp",
                        "cost", result.cost()));
                // Any outcome not listed, including SUCCESS-like ones, answers only if
                // result.done(); otherwise it is a generic 409.
                default -> {
                    if (!result.done()) throw WebException.conflict(lang.plain(language, BLOCKED));
                    JsonObject json = new JsonObject();
                    json.addProperty("message", lang.plain(language, "upgrade.done",
                            "upgrade", lang.plain(language, upgradeKey), "level", result.level(),
                            "cost", result.cost()));
                    // The structure is read again after the upgrade; when it can no longer be
                    // found, structure is left out and the message is still returned.
                    JsonElement view = view(kind, key, language);
                    if (view != null) json.add("structure", view);
                    return json;
                }
            }
        }));
    }

    /** The upgrade POST body. */
    record UpgradeBody(String upgrade, Integer level, Integer cost) {
    }

    /**
     * The loot-take POST body: either one slot plus the expected material and
     * amount, or {@code all}.
     */
    record TakeBody(Integer slot, String material, Integer amount, Boolean all) {
    }

    // ---------------------------------------------------------------- Helpers

    // Language keys for error and loot messages.
    private static final String BLOCKED = "web.error.bad-request";
    private static final String UNKNOWN = "web.error.unknown";
    private static final String NOT_YOURS = "web.error.not-yours";
    private static final String EMPTY = "web.error.loot-empty";
    private static final String CHANGED = "web.error.loot-changed";
    private static final String FULL = "web.error.inventory-full";
    private static final String TAKEN = "web.loot.taken";
    private static final String TAKEN_PARTLY = "web.loot.taken-partly";
    /**
     * Used when an upgraded target reports GONE while its chunk is not loaded.
     */
    private static final String NOT_LOADED = "web.error.not-loaded";

    private String language(WebRequest req) {
        // Resolves the client's requested language to one the Lang instance has.
        return lang.resolveLanguage(req.language());
    }

    /** Parses the {@code id} path parameter into a {@link BlockKey}, else 400. */
    private BlockKey key(WebRequest req, String language) {
        BlockKey key = BlockKey.parseWebId(req.pathParam("id"));
        // A null parse result becomes 400, so callers always get a non-null key.
        if (key == null) throw WebException.badRequest(lang.plain(language, BLOCKED));
        return key;
    }

    private Player online(WebRequest req, String language) {
        Player player = Bukkit.getPlayer(req.playerId());
        // Offline is reported as 409 rather than 403 because the player may retry once online.
        if (player == null) {
            throw WebException.conflict(lang.plain(language, "web.error.offline"));
        }
        return player;
    }

    /** Whether the key's chunk is loaded in its world. */
    private static boolean loaded(BlockKey key) {
        org.bukkit.World world = Bukkit.getWorld(key.worldId());
        // An unknown world counts as not loaded, which selects the not-loaded message.
        return world != null && world.isChunkLoaded(key.chunkX(), key.chunkZ());
    }

    /** Finds the enum value with the given config key, else 400. */
    private <E> E enumByKey(E[] values, String key, java.util.function.Function<E, String> configKey,
            String language) {
        // Linear scan with exact, case-sensitive equality on the config key; the first match wins.
        for (E value : values) if (configKey.apply(value).equals(key)) return value;
        throw WebException.badRequest(lang.plain(language, BLOCKED));
    }

    /** Current full view of the mutated object, for the terminal to render. */
    private JsonElement view(String kind, BlockKey key, String language) {
        // Returns null when the target vanished, and the caller then omits the view.
        return switch (kind) {
            case "tower" -> {
                Tower tower = plugin.towerManager().tower(key);
                yield tower == null ? null : plugin.towerManager().webView(tower, language);
            }
            case "furnace" -> {
                FurnaceIndex.Entry entry = plugin.furnaceManager().indexed(key);
                yield entry == null ? null : plugin.furnaceManager().webView(key, entry, language);
            }
            default -> {
                Combo combo = plugin.comboManager().combo(key);
                yield combo == null ? null : plugin.comboManager().webView(combo, language);
            }
        };
    }

    /**
     * canTake is true exactly when lootBlocker returns null; a hint is added only when there is a
     * blocker.
     */
    private JsonObject lootJson(Tower tower, Player player, String language) {
        JsonObject json = new JsonObject();
        json.addProperty("id", tower.key.webId());
        json.addProperty("name", lang.plain(language, tower.type.nameKey()));
        JsonArray items = plugin.towerManager().lootItems(tower);
        json.add("items", items);
        String blocker = plugin.towerManager().lootBlocker(player, tower);
        json.addProperty("canTake", blocker == null);
        if (blocker != null) {
            json.addProperty("hint", lang.plain(language, blocker, "range", 64));
        }
        return json;
    }

    private JsonArray towerList(List<Tower> towers, String language, JsonObject parent, String flag) {
        JsonArray array = new JsonArray();
        for (Tower tower : towers) {
            // The cap applies only with a parent. It is checked before adding, so 300 towers set
            // no flag, while 301 set it and keep 300.
            if (parent != null && array.size() >= LIST_LIMIT) {
                parent.addProperty(flag, true);
                break;
            }
            array.add(plugin.towerManager().webView(tower, language));
        }
        return array;
    }

    private JsonArray furnaceList(List<Map.Entry<BlockKey, FurnaceIndex.Entry>> furnaces,
            String language, JsonObject parent, String flag) {
        JsonArray array = new JsonArray();
        for (Map.Entry<BlockKey, FurnaceIndex.Entry> entry : furnaces) {
            if (parent != null && array.size() >= LIST_LIMIT) {
                parent.addProperty(flag, true);
                break;
            }
            JsonObject view = plugin.furnaceManager().webView(entry.getKey(), entry.getValue(), language);
            // Null furnace views are skipped and do not count toward the 300 cap.
            if (view != null) array.add(view);
        }
        return array;
    }

    private JsonArray comboList(List<Combo> combos, String language, JsonObject parent, String flag) {
        JsonArray array = new JsonArray();
        for (Combo combo : combos) {
            if (parent != null && array.size() >= LIST_LIMIT) {
                parent.addProperty(flag, true);
                break;
            }
            // Combo views are added unchecked, unlike furnace views.
            array.add(plugin.comboManager().webView(combo, language));
        }
        return array;
    }

    /**
     * The admin filter: keeps up to {@value #LIST_LIMIT} matching entries and
     * records the count of all matches under {@code totals}.
     */
    private static JsonArray filtered(JsonArray all, String filter, JsonObject parent, String flag) {
        // Collects up to LIST_LIMIT matches while counting every match.
        JsonArray out = new JsonArray();
        int matching = 0;
        for (JsonElement element : all) {
            JsonObject entry = element.getAsJsonObject();
            // An empty filter keeps every entry.
            if (!filter.isEmpty() && !matches(entry, filter)) continue;
            matching++;
            if (out.size() < LIST_LIMIT) out.add(entry);
        }
        // All kinds in one request share a single totals object, created on the first call and
        // reused after, so it ends with one count per kind queried.
        JsonObject counts = parent.has("totals") ? parent.getAsJsonObject("totals") : new JsonObject();
        counts.addProperty(flag, matching);
        parent.add("totals", counts);
        return out;
    }

    /** Case-insensitive substring match over owner, name, type and world. */
    static boolean matches(JsonObject entry, String filter) {
        // Fields an entry lacks are skipped. The filter is already lower case, so "nether" matches
        // a world named world_Nether.
        for (String field : new String[] { "owner", "name", "type", "world" }) {
            if (entry.has(field)
                    && entry.get(field).getAsString().toLowerCase(java.util.Locale.ROOT).contains(filter)) {
                return true;
            }
        }
        return false;
    }

}
