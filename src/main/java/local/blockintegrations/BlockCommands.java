/*
 * Builds the command tree for the root command and its subcommands. Each node chains a visibility
 * gate, a permission, a player-only flag, tab completions and an executor that forwards to a
 * handler method on the BlockIntegrations instance p. Most executors don't parse arguments
 * themselves. They rebuild a raw string array with args(), starting with the subcommand word and
 * its parents, so a handler sees a shape such as ["towers", "list", <player>, "2"]. gate() reads
 * feature state through a lambda. The page helpers turn live manager counts into page-number
 * completions.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

/**
 * The /blockintegrations command tree: each subcommand declares its visibility gate, completions and
 * execution in one chain.
 */
final class BlockCommands {
    /**
     * Permission nodes referenced by the tree; ADMIN is also checked inside the tower list
     * completion to decide whether owner names are offered.
     */
    static final String USE = "blockintegrations.use";
    static final String COMBOS = "blockintegrations.combos";
    static final String TOWERS = "blockintegrations.towers";
    static final String FURNACES = "blockintegrations.furnaces";
    static final String WORKSTATIONS = "blockintegrations.workstations";
    static final String ADMIN = "blockintegrations.admin";

    private BlockCommands() {}

    /**
     * p may be null while the tree is built: gate() and the completion helpers test for it, while
     * executor lambdas read p only when the command actually runs.
     */
    static CommandSpec spec(BlockIntegrations p) {
        // In the chain, web passes true only when the typed page word matches the "guide" keyword;
        // combos mine defaults its page to 1 through getOr; towers list and near pass the page's
        // raw input text; workstations is visible while either BREWING or CAMPFIRES is enabled;
        // chestpriority shares the SORT_LOCKS gate with sortlock.
        return CommandSpec.command("blockintegrations").permission(USE)
            .aliases("blockint", "bi", "vblocks")
            .executes(ctx -> p.rootCommand(ctx.sender()))
            .sub("menu", s -> gate(s, p, Feature.MENU).playerOnly()
                .executes(ctx -> p.menuCommand(ctx.player())))
            .sub("dashboard", s -> gate(s, p, Feature.DASHBOARD).playerOnly()
                .executes(ctx -> p.dashboardCommand(ctx.player())))
            .sub("web", s -> gate(s, p, Feature.WEB).playerOnly()
                .arg(Arg.word("page").optional().suggests((ctx, pre) -> List.of(ctx.valueName("guide"))))
                .executes(ctx -> p.webCommand(ctx.player(),
                    ctx.keyword(ctx.get("page"), "guide") != null)))
            .sub("status", s -> s.permission(ADMIN)
                .executes(ctx -> p.statusCommand(ctx.sender())))
            .sub("combos", s -> gate(s, p, Feature.BLOCKS).permission(COMBOS)
                .executes(ctx -> p.combosCommand(ctx.sender()))
                .sub("mine", t -> t.playerOnly()
                    .arg(page(ctx -> comboPages(p, ctx)))
                    .executes(ctx -> p.myCombosCommand(ctx.player(), ctx.getOr("page", 1)))))
            .sub("traps", s -> gate(s, p, Feature.TRAPS).permission("blockintegrations.traps")
                .executes(ctx -> p.trapsCommand(ctx.sender())))
            .sub("towers", s -> gate(s, p, Feature.TOWERS).permission(TOWERS)
                .executes(ctx -> p.towersCommand(ctx.sender(), args("towers")))
                .sub("list", t -> t
                    .arg(Arg.word("player").optional().suggests((ctx, pre) -> {
                        // The "*" entry comes first and is suggested to every sender, admin or
                        // not.
                        List<String> options = new ArrayList<>(List.of("*"));
                        // Owner names are only offered to admins.
                        if (ctx.sender().hasPermission(ADMIN) && p != null && p.towerManager() != null) {
                            options.addAll(p.towerManager().ownerNames());
                        }
                        return options;
                    }))
                    .arg(page(ctx -> towerPages(p, ctx, false)))
                    .executes(ctx -> p.towersCommand(ctx.sender(),
                        args("towers", "list", ctx.get("player"), ctx.input("page")))))
                .sub("near", t -> t.playerOnly()
                    .arg(page(ctx -> towerPages(p, ctx, true)))
                    .executes(ctx -> p.towersCommand(ctx.sender(),
                        args("towers", "near", ctx.input("page")))))
                .sub("remove", t -> t.permission(ADMIN).playerOnly()
                    .executes(ctx -> p.towersCommand(ctx.sender(), args("towers", "remove")))))
            .sub("furnaces", s -> gate(s, p, Feature.FURNACES).permission("blockintegrations.furnaces")
                .executes(ctx -> p.furnacesCommand(ctx.sender())))
            .sub("workstations", s -> (p == null ? s
                : s.visibleWhen(() -> BlockIntegrations.enabled(p, Feature.BREWING)
                    || BlockIntegrations.enabled(p, Feature.CAMPFIRES)))
                .permission("blockintegrations.workstations")
                .executes(ctx -> p.workstationsCommand(ctx.sender())))
            .sub("warppads", s -> gate(s, p, Feature.WARP_PADS).permission("blockintegrations.warppads").playerOnly()
                .executes(ctx -> p.warpPadsCommand(ctx.player(), args("warppads")))
                .sub("list", t -> t.executes(ctx -> p.warpPadsCommand(ctx.player(), args("warppads", "list"))))
                .sub("share", t -> t.arg(Arg.playerName("player"))
                    .executes(ctx -> p.warpPadsCommand(ctx.player(),
                        args("warppads", "share", ctx.get("player")))))
                .sub("unshare", t -> t.arg(Arg.playerName("player"))
                    .executes(ctx -> p.warpPadsCommand(ctx.player(),
                        args("warppads", "unshare", ctx.get("player"))))))
            .sub("sortlock", s -> gate(s, p, Feature.SORT_LOCKS).playerOnly()
                .arg(Arg.word("slot").optional().suggests((ctx, pre) -> slots()))
                .executes(ctx -> p.sortLockCommand(ctx.player(),
                    args("sortlock", ctx.get("slot"))))
                .sub("list", t -> t.executes(ctx -> p.sortLockCommand(ctx.player(),
                    args("sortlock", "list"))))
                .sub("clear", t -> t.executes(ctx -> p.sortLockCommand(ctx.player(),
                    args("sortlock", "clear"))))
                .sub("item", t -> t.executes(ctx -> p.sortLockCommand(ctx.player(),
                    args("sortlock", "item"))))
                .sub("items", t -> t.executes(ctx -> p.sortLockCommand(ctx.player(),
                    args("sortlock", "items"))))
                .sub("clearitems", t -> t.executes(ctx -> p.sortLockCommand(ctx.player(),
                    args("sortlock", "clearitems")))))
            .sub("chestpriority", s -> gate(s, p, Feature.SORT_LOCKS).playerOnly()
                .executes(ctx -> p.chestPriorityCommand(ctx.player(), args("chestpriority")))
                .sub("add", t -> chest(t, p, "add"))
                .sub("overflow", t -> chest(t, p, "overflow"))
                .sub("remove", t -> chest(t, p, "remove"))
                .sub("list", t -> chest(t, p, "list"))
                .sub("clear", t -> chest(t, p, "clear")))
            .sub("reload", s -> s.permission(ADMIN)
                .executes(ctx -> p.reloadCommand(ctx.sender())))
            .build();
    }

    /** Hides the node while the feature is off; without a plugin the node is left ungated. */
    static CommandSpec.Builder gate(CommandSpec.Builder sub, BlockIntegrations p, Feature feature) {
        // The feature check sits inside a lambda, so enabled(p, feature) is evaluated each time
        // visibility is asked for, not once at build time; the same builder is returned so the
        // caller keeps chaining.
        return p == null ? sub : sub.visibleWhen(() -> BlockIntegrations.enabled(p, feature));
    }

    /**
     * Falls back to 1 when there is no plugin or combo manager, or the sender is not a player, so
     * completion still offers "1"; otherwise the player's owned-combo count goes to ChatPage.of
     * with page 1 and 20, and its total() is used.
     */
    private static int comboPages(BlockIntegrations p, CommandContext ctx) {
        if (p == null || p.comboManager() == null || !ctx.isPlayer()) return 1;
        int count = p.comboManager().combosOwnedBy(ctx.player().getUniqueId()).size();
        return ChatPage.of(1, count, 20).total();
    }

    /**
     * Passes the player word typed so far (null when absent) and the nearby flag to
     * TowerManager.pageCount, so list and near counts can differ for the same sender; falls back
     * to 1 without a manager.
     */
    private static int towerPages(BlockIntegrations p, CommandContext ctx, boolean nearby) {
        if (p == null || p.towerManager() == null) return 1;
        return p.towerManager().pageCount(ctx.sender(), (String) ctx.get("player"), nearby);
    }

    /** Optional page argument whose suggestions run from 1 to the page count for the sender. */
    private static Arg<Integer> page(ToIntFunction<CommandContext> count) {
        // The count function runs on every completion request; a count of 3 yields "1", "2", "3",
        // and a count below 1 makes rangeClosed empty, so nothing is suggested.
        return Arg.integer("page", 1, Integer.MAX_VALUE).optional()
            .suggests((ctx, pre) -> IntStream
                .rangeClosed(1, count.applyAsInt(ctx))
                .mapToObj(Integer::toString)
                .toList());
    }

    /**
     * Returns nothing and relies on executes() configuring the builder that sub() hands in; the
     * action word becomes the second array element after "chestpriority".
     */
    private static void chest(CommandSpec.Builder node, BlockIntegrations p, String action) {
        node.executes(ctx -> p.chestPriorityCommand(ctx.player(), args("chestpriority", action)));
    }

    /**
     * Builds the raw argument array the handlers take, dropping absent (null) optional values.
     */
    static String[] args(String... parts) {
        // Order is kept and nulls are skipped, so args("towers", "list", null, "2") gives
        // ["towers", "list", "2"]; the page then sits where the player would, and handlers must
        // cope with that shift.
        List<String> out = new ArrayList<>(parts.length);
        for (String part : parts) if (part != null) out.add(part);
        return out.toArray(String[]::new);
    }

    /**
     * Builds a fresh list of the 27 slot numbers 9 through 35 on each call, used as completions
     * for the sortlock slot argument.
     */
    private static List<String> slots() {
        List<String> choices = new ArrayList<>();
        for (int slot = 9; slot <= 35; slot++) choices.add(Integer.toString(slot));
        return choices;
    }
}
