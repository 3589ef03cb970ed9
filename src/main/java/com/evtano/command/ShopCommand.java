/*
 * Builds the Brigadier command tree under /shop and holds the handlers its nodes call. register
 * attaches player nodes for opening the shop, balances, payments and poker, then the admin subtree
 * from adminBranch, whose one permission check gates every admin node beneath it. Handlers read
 * their arguments from the context and change state through EconomyManager, ShopSavedData,
 * ShopConfig and the shop and poker managers. They push the change to clients through ShopNetwork
 * and answer the source with a message. Every admin change that touches catalog data ends in
 * rebuildAndSync, and handlers return 1 on success, 0 after a reported failure, or the number of
 * players they changed.
 */
package com.evtano.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PrismaManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TournamentManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundOpenShopPacket;
import com.evtano.poker.PokerBot;
import com.evtano.poker.RangeAsync;
import com.evtano.poker.SessionLog;
import com.evtano.price.ExternalRarityCompat;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.PrismaShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Command tree for {@code /shop}.
 * Admin subcommands require the configured permission level and cover prices, locks,
 * listings, the night shop, the prisma shop and player balances.
 */
public final class ShopCommand {

    /**
     * Everything here is static, so the constructor is private and nothing creates an instance.
     */
    private ShopCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext) {
        // A bare /shop with no further words runs openShop, so the root node is executable as well
        // as a parent for every subcommand below.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("shop")
                .executes(ctx -> openShop(ctx.getSource()));

        // --- player commands ---
        root.then(Commands.m_82127_("balance")
                .executes(ctx -> showBalance(ctx.getSource()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(source -> source.m_6761_(adminLevel()))
                        .executes(ctx -> showBalanceOf(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // The amount argument is parsed with a minimum of 1, so a zero or negative payment is
        // rejected by the parser before pay runs, and pay never checks the sign itself.
        root.then(Commands.m_82127_("pay")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> pay(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player"),
                                        LongArgumentType.getLong(ctx, "amount"))))));

        // --- Poker - der Bot und seine Bilanz ---
        root.then(Commands.m_82127_("poker")
                .then(Commands.m_82127_("tournament")
                        .executes(ctx -> {
                            // Each line of the tournament report goes out as its own message, in
                            // the order bericht returns them; this base node has no requires
                            // clause, so any source may read it.
                            for (String zeile : TournamentManager.bericht(ctx.getSource().m_81377_())) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_(zeile), false);
                            }
                            return 1;
                        })
                        .then(Commands.m_82127_("start").requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    // Starting a tournament by hand is gated by a fixed level 2
                                    // check on this node, not by the configured adminLevel used by
                                    // the admin branch.
                                    String m = TournamentManager.starteVonHand(ctx.getSource().m_81377_());
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(m), true);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("join")
                                .executes(ctx -> {
                                    // A source with no player behind it yields null here; that
                                    // case is refused with an error and result 0 before beitreten
                                    // would get a null player.
                                    ServerPlayer p = ctx.getSource().m_230896_();
                                    if (p == null) { ctx.getSource().m_81352_(Component.m_237113_("Only a player can do that.")); return 0; }
                                    String m = TournamentManager.beitreten(p);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(m), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("mitschrieb")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("an").executes(ctx -> mitschrieb(ctx, true)))
                        .then(Commands.m_82127_("aus").executes(ctx -> mitschrieb(ctx, false))))
                .then(Commands.m_82127_("balance")
                        .executes(ctx -> {
                            // The report text is fetched inside the supplier, so it is built when
                            // the message is produced and not when the node is built.
                            ctx.getSource().m_288197_(() ->
                                    Component.m_237113_(RangeAsync.bericht()), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("on").requires(s -> s.m_6761_(2))
                                .executes(ctx -> balancing(ctx, true)))
                        .then(Commands.m_82127_("off").requires(s -> s.m_6761_(2))
                                .executes(ctx -> balancing(ctx, false))))
                .then(Commands.m_82127_("merken")
                        .executes(ctx -> merken(ctx, ""))
                        .then(Commands.m_82129_("grund", StringArgumentType.greedyString())
                                .executes(ctx -> merken(ctx, StringArgumentType.getString(ctx, "grund"))))));

        // --- admin subcommands ---
        root.then(adminBranch(buildContext));
        // The dispatcher receives the root only after every child, including the admin branch, has
        // been attached; nodes added to root afterwards would not be part of what was registered
        // here.
        dispatcher.register(root);
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    private static int adminLevel() {
        // The configured value is read on every call, and the requires predicates call this each
        // time they are checked, so a changed permission level applies without registering the
        // commands again.
        return ShopConfig.C.adminPermissionLevel.get();
    }

    /**
     * PokerBot.balancieren is a shared static flag, so this switch affects every poker table at
     * once. When switching off, RangeAsync.verwerfen runs before the report is built, so the reply
     * shows the state after that call. Example: /shop poker balance off sets the flag false, calls
     * verwerfen, then announces the new state together with RangeAsync.bericht().
     */
    private static int balancing(CommandContext<CommandSourceStack> ctx, boolean ein) {
        PokerBot.balancieren = ein;
        if (!ein) RangeAsync.verwerfen();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Range-Balancing " + (ein ? "eingeschaltet." : "ausgeschaltet.") + "  "
                        + RangeAsync.bericht()), true);
        return 1;
    }

    /**
     * The message is chosen from the value that SessionLog.schalte returns, not from the requested
     * flag, so the reply shows the state the log actually ended in. The off message reads the hand
     * and mark counts after the switch has been made.
     */
    private static int mitschrieb(CommandContext<CommandSourceStack> ctx, boolean ein) {
        boolean an = SessionLog.schalte(ein);
        ctx.getSource().m_288197_(() -> Component.m_237113_(an
                ? "Poker-Mitschrieb laeuft. Auffaelliges mit /shop poker merken <Grund>."
                : "Poker-Mitschrieb aus nach " + SessionLog.haende()
                    + " Haenden und " + SessionLog.markierungen() + " Markierungen."), false);
        return 1;
    }

    /**
     * Refuses with result 0 when the session log is not running, so merke is only called on a
     * running log. Without a reason argument the empty string is passed as grund. The hand number
     * is read after merke, so the reply names the hand that was current when the mark was taken.
     */
    private static int merken(CommandContext<CommandSourceStack> ctx, String grund) {
        String wer = ctx.getSource().m_81368_();
        if (!SessionLog.laeuft()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Der Mitschrieb laeuft nicht - ohne ihn hat eine Markierung nichts, "
                    + "worauf sie zeigen koennte."));
            return 0;
        }
        SessionLog.merke(wer, grund);
        int hand = SessionLog.handNummer();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Hand " + hand + " gemerkt."), false);
        return 1;
    }

    /**
     * The requires clause sits on the admin literal itself, so every child below inherits the
     * single adminLevel check and none of them repeats it. Balance set accepts an amount of 0 or
     * more, while add and remove need at least 1. Price set without a sell argument passes -1 for
     * sell to setPrice.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> adminBranch(CommandBuildContext buildContext) {
        var admin = Commands.m_82127_("admin")
                .requires(source -> source.m_6761_(adminLevel()));

        // balances
        admin.then(Commands.m_82127_("balance")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(0))
                                        .executes(ctx -> adjustBalance(ctx, Mode.SET)))))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> adjustBalance(ctx, Mode.ADD)))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                        .executes(ctx -> adjustBalance(ctx, Mode.REMOVE))))));

        // price overrides
        admin.then(Commands.m_82127_("price")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                                .then(Commands.m_82129_("buy", LongArgumentType.longArg(0))
                                        .executes(ctx -> setPrice(ctx, LongArgumentType.getLong(ctx, "buy"), -1))
                                        .then(Commands.m_82129_("sell", LongArgumentType.longArg(0))
                                                .executes(ctx -> setPrice(ctx,
                                                        LongArgumentType.getLong(ctx, "buy"),
                                                        LongArgumentType.getLong(ctx, "sell")))))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                                .executes(ShopCommand::clearPrice)))
                .then(Commands.m_82127_("query")
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                                .executes(ShopCommand::queryPrice))));

        // visibility / locks
        admin.then(Commands.m_82127_("lock")
                .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                        .executes(ctx -> setLocked(ctx, true))));
        // Lock and unlock share one handler and differ only in the boolean passed to setLocked.
        admin.then(Commands.m_82127_("unlock")
                .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                        .executes(ctx -> setLocked(ctx, false))));
        // List and unlist share setForceListed and differ only in the boolean flag they pass.
        admin.then(Commands.m_82127_("list")
                .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                        .executes(ctx -> setForceListed(ctx, true))));
        admin.then(Commands.m_82127_("unlist")
                .then(Commands.m_82129_("item", ItemArgument.m_235279_(buildContext))
                        .executes(ctx -> setForceListed(ctx, false))));

        // night shop
        admin.then(Commands.m_82127_("nightshop")
                .then(Commands.m_82127_("reroll")
                        .executes(ShopCommand::rerollNightShop))
                .then(Commands.m_82127_("info")
                        .executes(ShopCommand::nightShopInfo))
                .then(Commands.m_82127_("slots")
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 36))
                                .executes(ShopCommand::setNightShopSlots)))
                .then(Commands.m_82127_("interval")
                        .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(200, 20 * 60 * 60 * 24))
                                .executes(ShopCommand::setNightShopInterval))));

        // DAS PRISMA portal: open it now, close it now, inspect it, feed it, test the wheel.
        admin.then(Commands.m_82127_("prisma")
                .then(Commands.m_82127_("open")
                        .executes(ShopCommand::prismaOpen))
                .then(Commands.m_82127_("close")
                        .executes(ShopCommand::prismaClose))
                .then(Commands.m_82127_("info")
                        .executes(ShopCommand::prismaInfo))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", LongArgumentType.longArg(0))
                                        .executes(ShopCommand::prismaGive))))
                .then(Commands.m_82127_("wheel")
                        .then(Commands.m_82127_("pool")
                                .executes(ShopCommand::wheelPool))
                        .then(Commands.m_82127_("test")
                                .then(Commands.m_82129_("draws", IntegerArgumentType.integer(1, 1_000_000))
                                        .executes(ShopCommand::wheelTest)))));

        // reload (rarity compat, catalog)
        admin.then(Commands.m_82127_("reload")
                .executes(ShopCommand::reload));

        // The admin node is returned unregistered; register attaches it under the root before
        // handing the root to the dispatcher.
        return admin;
    }

    // =====================================================================
    // Player commands
    // =====================================================================

    private static int openShop(CommandSourceStack source) throws CommandSyntaxException {
        // The handler needs a player, and the method declares CommandSyntaxException for the case
        // where the source cannot provide one.
        ServerPlayer player = source.m_81375_();
        // The shop opens from a command only when allowShopAnywhere is on, or when the player
        // holds the configured admin permission level; anyone else gets the shop_closed message
        // and result 0.
        if (!ShopConfig.C.allowShopAnywhere.get() && !player.m_20310_(adminLevel())) {
            source.m_81352_(Component.m_237115_("message.evtano.result.shop_closed"));
            return 0;
        }
        // Client state is synced before the open packet is sent, so the data arrives ahead of the
        // request to open the screen. The packet carries the currency symbol, the currency name
        // and whether the player counts as admin.
        ShopNetwork.syncEverything(player);
        ShopNetwork.sendTo(player, new ClientboundOpenShopPacket(
                ShopConfig.C.currencySymbol.get(),
                ShopConfig.C.currencyName.get(),
                ShopNetwork.isAdmin(player)));
        return 1;
    }

    /**
     * Shows the calling player's own balance through the same format helper used everywhere else
     * in this class.
     */
    private static int showBalance(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        long balance = EconomyManager.balance(player);
        source.m_288197_(() -> Component.m_237110_("message.evtano.balance", format(balance))
                .m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Used only by the balance node that takes a player argument, which is gated by adminLevel, so
     * looking up another player's balance is an admin action.
     */
    private static int showBalanceOf(CommandSourceStack source, ServerPlayer target) {
        long balance = EconomyManager.balance(target);
        source.m_288197_(() -> Component.m_237110_("message.evtano.balance_of",
                target.m_36316_().getName(), format(balance)), false);
        return 1;
    }

    /**
     * Checks run in order: transfers must be enabled, the target must not be the sender (compared
     * by UUID), and the sender's balance must cover the amount. Each failed check sends an error
     * and returns 0 without touching either balance.
     */
    private static int pay(CommandSourceStack source, ServerPlayer target, long amount)
            throws CommandSyntaxException {
        if (!ShopConfig.C.allowPlayerTransfers.get()) {
            source.m_81352_(Component.m_237115_("message.evtano.transfers_disabled"));
            return 0;
        }
        ServerPlayer sender = source.m_81375_();
        if (sender.m_20148_().equals(target.m_20148_())) {
            source.m_81352_(Component.m_237115_("message.evtano.pay_self"));
            return 0;
        }
        MinecraftServer server = sender.f_8924_;
        // The sender's balance is compared with amount before anything is taken. Example: with a
        // balance of 40 and an amount of 50 the command stops here and both balances stay as they
        // were.
        if (EconomyManager.balance(server, sender.m_20148_()) < amount) {
            source.m_81352_(Component.m_237115_("message.evtano.result.not_enough_money"));
            return 0;
        }
        // The sender is debited by adding the negated amount, then the target is credited with the
        // same amount, and both balances are synced so each client sees its new value.
        EconomyManager.addBalance(server, sender.m_20148_(), -amount);
        EconomyManager.addBalance(server, target.m_20148_(), amount);
        ShopNetwork.syncBalance(sender);
        ShopNetwork.syncBalance(target);

        source.m_288197_(() -> Component.m_237110_("message.evtano.pay_sent",
                format(amount), target.m_36316_().getName()), false);
        // The target also gets a direct message naming the sender, while the sender is answered
        // through the command source.
        target.m_213846_(Component.m_237110_("message.evtano.pay_received",
                format(amount), sender.m_36316_().getName()));
        return 1;
    }

    // =====================================================================
    // Admin commands
    // =====================================================================

    private enum Mode { SET, ADD, REMOVE }

    /**
     * Applies one mode to every selected player in turn. SET stores the amount as given, ADD adds
     * it, and REMOVE adds its negation. The value shown is whatever EconomyManager returns for
     * that player, so every mode reports through the balance_set message. The result is the number
     * of players processed.
     */
    private static int adjustBalance(CommandContext<CommandSourceStack> ctx, Mode mode)
            throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "player");
        // The parser has already enforced the amount bounds: at least 0 for set, and at least 1
        // for add and remove.
        long amount = LongArgumentType.getLong(ctx, "amount");
        var server = ctx.getSource().m_81377_();

        for (ServerPlayer target : targets) {
            UUID id = target.m_20148_();
            // The switch covers all three Mode constants, so the expression needs no default
            // branch.
            long result = switch (mode) {
                case SET -> EconomyManager.setBalance(server, id, amount);
                case ADD -> EconomyManager.addBalance(server, id, amount);
                case REMOVE -> EconomyManager.addBalance(server, id, -amount);
            };
            // Each target is synced right after its own change, inside the loop, not once at the
            // end.
            ShopNetwork.syncBalance(target);
            ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.balance_set",
                    target.m_36316_().getName(), format(result)), true);
        }
        return targets.size();
    }

    /**
     * Stores the buy and sell pair as a price override in the saved data and then rebuilds the
     * catalog, so the new entry reflects the override. When only buy was given, sell arrives as -1
     * and is stored as such.
     */
    private static int setPrice(CommandContext<CommandSourceStack> ctx, long buy, long sell)
            throws CommandSyntaxException {
        ResourceLocation id = itemId(ctx);
        var server = ctx.getSource().m_81377_();
        ShopSavedData data = ShopSavedData.get(server);
        data.setOverride(id, new ShopSavedData.PriceOverride(buy, sell));
        rebuildAndSync(server);

        // The reported prices come from the rebuilt catalog entry when one exists. If the item is
        // not in the catalog, the raw arguments are echoed back instead.
        ShopEntry entry = ShopCatalog.get().entry(id);
        long effectiveBuy = entry == null ? buy : entry.buyPrice();
        long effectiveSell = entry == null ? sell : entry.sellPrice();
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.price_set",
                id.toString(), format(effectiveBuy), format(effectiveSell)), true);
        return 1;
    }

    private static int clearPrice(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ResourceLocation id = itemId(ctx);
        var server = ctx.getSource().m_81377_();
        // Passing null as the override clears the item's stored price, and the rebuild that
        // follows recalculates its entry.
        ShopSavedData.get(server).setOverride(id, null);
        rebuildAndSync(server);
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.price_cleared", id.toString()), true);
        return 1;
    }

    private static int queryPrice(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ResourceLocation id = itemId(ctx);
        // Only reads the current catalog and changes nothing. An item missing from the catalog is
        // reported as not_in_shop with result 0.
        ShopEntry entry = ShopCatalog.get().entry(id);
        if (entry == null) {
            ctx.getSource().m_81352_(Component.m_237110_("message.evtano.admin.not_in_shop", id.toString()));
            return 0;
        }
        // The rarity score is shown with two decimals under Locale.ROOT, so the separator is
        // always a dot; for example 0.5 becomes "0.50".
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.price_info",
                id.toString(), format(entry.buyPrice()), format(entry.sellPrice()),
                String.format(Locale.ROOT, "%.2f", entry.rarityScore()),
                entry.availability().name(), entry.kind().name(),
                entry.canSell() ? "yes" : "no"), false);
        return 1;
    }

    private static int setLocked(CommandContext<CommandSourceStack> ctx, boolean locked)
            throws CommandSyntaxException {
        ResourceLocation id = itemId(ctx);
        var server = ctx.getSource().m_81377_();
        // The lock state is written to the saved data first, then rebuildAndSync makes the catalog
        // and clients reflect it.
        ShopSavedData.get(server).setLocked(id, locked);
        rebuildAndSync(server);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                locked ? "message.evtano.admin.locked" : "message.evtano.admin.unlocked", id.toString()), true);
        return 1;
    }

    private static int setForceListed(CommandContext<CommandSourceStack> ctx, boolean listed)
            throws CommandSyntaxException {
        ResourceLocation id = itemId(ctx);
        var server = ctx.getSource().m_81377_();
        // Sets the force-listed flag in the saved data, then rebuilds and broadcasts exactly as
        // locking does.
        ShopSavedData.get(server).setForceListed(id, listed);
        rebuildAndSync(server);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                listed ? "message.evtano.admin.listed" : "message.evtano.admin.unlisted", id.toString()), true);
        return 1;
    }

    private static int rerollNightShop(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        // The night shop is rerolled first and then broadcast to all clients, so players receive
        // the new offers.
        NightShopManager.forceReroll(server);
        ShopNetwork.broadcastNightShop(server);
        ctx.getSource().m_288197_(() -> Component.m_237115_("message.evtano.admin.nightshop_rerolled"), true);
        return 1;
    }

    private static int nightShopInfo(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        // Only reads the data and reports it: neither forceReroll nor any broadcast is called. The
        // header gives the stored period, the number of offers and the ticks until the next
        // rotation.
        List<ShopEntry> offers = NightShopManager.resolveOffers(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Night shop period " + ShopSavedData.get(server).getNightShopPeriod()
                        + ", " + offers.size() + " offers, next rotation in "
                        + NightShopManager.ticksUntilRotation(server) + " ticks"), false);
        // Each offer gets its own gray line showing the night shop price next to its regular buy
        // price.
        for (ShopEntry entry : offers) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("  " + entry.itemId() + " -> "
                    + NightShopManager.offerPrice(entry) + " (regular " + entry.buyPrice() + ")")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * The parser limits count to 1 through 36. The config value is set and saved, then the night
     * shop is rerolled and broadcast right away, so the new slot count shows at once.
     */
    private static int setNightShopSlots(CommandContext<CommandSourceStack> ctx) {
        int count = IntegerArgumentType.getInteger(ctx, "count");
        ShopConfig.C.nightShopSlotsPerPage.set(count);
        ShopConfig.C.nightShopSlotsPerPage.save();
        var server = ctx.getSource().m_81377_();
        NightShopManager.forceReroll(server);
        ShopNetwork.broadcastNightShop(server);
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.nightshop_slots", count), true);
        return 1;
    }

    /**
     * The parser limits ticks to 200 through 1,728,000, which at 20 ticks per second is 10 seconds
     * to 24 hours. Unlike the slot count, this only writes and saves the config: no reroll and no
     * broadcast happen here.
     */
    private static int setNightShopInterval(CommandContext<CommandSourceStack> ctx) {
        int ticks = IntegerArgumentType.getInteger(ctx, "ticks");
        ShopConfig.C.nightShopRotationTicks.set(ticks);
        ShopConfig.C.nightShopRotationTicks.save();
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.nightshop_interval", ticks), true);
        return 1;
    }

    private static int prismaOpen(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        PrismaShopManager.forceOpen(server);
        ShopNetwork.broadcastPrisma(server);
        // Ticks are turned into whole seconds by integer division by 20. Example: 12,000 ticks
        // become 600 seconds, while 30 ticks become 1 second.
        long window = PrismaShopManager.windowTicks() / 20;
        long cycle = PrismaShopManager.cycleTicks() / 20;
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "message.evtano.admin.prisma_opened", window, cycle), true);
        return 1;
    }

    private static int prismaClose(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        // The forced close is broadcast right away, as with forceOpen, so clients learn the new
        // state without waiting.
        PrismaShopManager.forceClose(server);
        ShopNetwork.broadcastPrisma(server);
        ctx.getSource().m_288197_(
                () -> Component.m_237115_("message.evtano.admin.prisma_closed"), true);
        return 1;
    }

    private static int prismaInfo(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        boolean open = PrismaShopManager.isOpen(server);
        // The time left is shown as ticks / 20, truncated to whole seconds, together with the
        // current cycle number.
        long ticks = PrismaShopManager.ticksUntilChange(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Prisma shop is " + (open ? "OPEN" : "closed") + ", state changes in "
                        + (ticks / 20) + "s (cycle " + PrismaShopManager.currentCycle(server) + ")"), false);
        return 1;
    }

    /**
     * Shows the lucky wheel pool per tier with its item count, followed by the five dearest
     * and five cheapest entries of each non-empty tier.
     */
    private static int wheelPool(CommandContext<CommandSourceStack> ctx) {
        // The lists from buildTiers are indexed by tier ordinal, so the list must hold one entry
        // for each Tier constant, in declaration order.
        var server = ctx.getSource().m_81377_();
        List<List<ShopEntry>> tiers = PrismaManager.buildTiers(server);
        int total = 0;
        StringBuilder out = new StringBuilder("Lucky wheel pool:");
        // The first pass adds up the size of each tier and the grand total; empty tiers still get
        // a line here.
        for (PrismaManager.Tier tier : PrismaManager.Tier.values()) {
            int size = tiers.get(tier.ordinal()).size();
            total += size;
            out.append("\n  ").append(tier.key).append(" (").append(tier.percent).append("%): ")
                    .append(size).append(" items");
        }
        out.append("\n  total: ").append(total).append(" items");

        for (PrismaManager.Tier tier : PrismaManager.Tier.values()) {
            // A copy is sorted by wheel value in descending order, so the lists from buildTiers
            // keep their order. Empty tiers are skipped in this second pass.
            List<ShopEntry> sorted = new ArrayList<>(tiers.get(tier.ordinal()));
            if (sorted.isEmpty()) continue;
            sorted.sort(Comparator.comparingLong(PrismaManager::wheelValue).reversed());
            out.append("\n  ").append(tier.key).append(" dearest: ");
            // The first five sorted entries are the dearest and the last five are the cheapest,
            // and the two ranges overlap when a tier has fewer than ten items. Example: with 7
            // items, dearest covers indexes 0 to 4 and cheapest covers 2 to 6; with 3 items, both
            // show the same three.
            appendSample(out, sorted, 0, Math.min(5, sorted.size()));
            out.append("\n  ").append(tier.key).append(" cheapest: ");
            appendSample(out, sorted, Math.max(0, sorted.size() - 5), sorted.size());
        }

        String message = out.toString();
        // The log gets the same text on one line, with every newline replaced by a space.
        EvtaNo.LOGGER.info("VegasCraft: {}", message.replace('\n', ' '));
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /**
     * Appends entries from index from up to, but not including, index to, as itemId=value pairs. A
     * comma goes before every entry except the first, and an empty range adds nothing.
     */
    private static void appendSample(StringBuilder out, List<ShopEntry> sorted, int from, int to) {
        for (int i = from; i < to; i++) {
            if (i > from) out.append(", ");
            out.append(sorted.get(i).itemId()).append('=')
                    .append(PrismaManager.wheelValue(sorted.get(i)));
        }
    }

    /**
     * Rolls the wheel's tier distribution the given number of times and reports the measured
     * share of each tier next to its expected percentage.
     */
    private static int wheelTest(CommandContext<CommandSourceStack> ctx) {
        // The parser limits draws to 1 through 1,000,000, so the later division by draws can never
        // divide by zero.
        int draws = IntegerArgumentType.getInteger(ctx, "draws");
        var server = ctx.getSource().m_81377_();

        EnumMap<PrismaManager.Tier, Integer> counts = new EnumMap<>(PrismaManager.Tier.class);
        // Each tier starts at 0, so counts.get below never returns null for a tier that no roll
        // reaches.
        for (var tier : PrismaManager.Tier.values()) counts.put(tier, 0);

        RandomSource random = server.m_129783_().m_213780_();
        for (int i = 0; i < draws; i++) {
            // Every draw passes a roll with bound 100 to tierForRoll, the same mapping the wheel
            // uses, and counts the tier it returns.
            PrismaManager.Tier tier = PrismaManager.tierForRoll(random.m_188503_(100));
            counts.merge(tier, 1, Integer::sum);
        }

        StringBuilder out = new StringBuilder("Wheel distribution over " + draws + " draws:");
        for (PrismaManager.Tier tier : PrismaManager.Tier.values()) {
            // The 100.0 factor makes the division floating point. Example: 250 hits in 1,000 draws
            // gives 25.00 percent measured.
            double measured = 100.0 * counts.get(tier) / draws;
            out.append(String.format(Locale.ROOT,
                    "%n  %-11s expected %2d%%  measured %5.2f%%  (%d)",
                    tier.key, tier.percent, measured, counts.get(tier)));
        }

        String message = out.toString();
        EvtaNo.LOGGER.info("VegasCraft: {}", message.replace('\n', ' '));
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    /** Credit prismas to the given players ({@code /shop admin prisma give}). */
    private static int prismaGive(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // The amount may be 0. Each target's new total is the stored count plus amount, written
        // back with setPrismas, and the value setPrismas returns is what the message shows. The
        // result is the number of players credited.
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "player");
        long amount = LongArgumentType.getLong(ctx, "amount");
        var server = ctx.getSource().m_81377_();
        var data = ShopSavedData.get(server);
        for (ServerPlayer target : targets) {
            long total = data.setPrismas(target.m_20148_(), data.getPrismas(target.m_20148_()) + amount);
            ShopNetwork.syncPrisma(target);
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "message.evtano.admin.prisma_given", target.m_36316_().getName(), total), true);
        }
        return targets.size();
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        // The external rarity data is reset before the rebuild, so the rebuilt catalog starts from
        // that reset state. The reply gives the new entry and category counts.
        ExternalRarityCompat.reset();
        rebuildAndSync(server);
        ctx.getSource().m_288197_(() -> Component.m_237110_("message.evtano.admin.reloaded",
                ShopCatalog.get().size(), ShopCatalog.get().categories().size()), true);
        return 1;
    }

    /**
     * The order matters: the catalog is rebuilt first, then the night shop is rerolled, so the
     * reroll happens after the rebuild, and only then is the catalog broadcast to clients.
     */
    private static void rebuildAndSync(MinecraftServer server) {
        ShopCatalog.rebuild(server);
        NightShopManager.forceReroll(server);
        ShopNetwork.broadcastCatalog(server);
    }

    // =====================================================================
    // Small helpers
    // =====================================================================

    private static ResourceLocation itemId(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ItemInput input = ItemArgument.m_120963_(ctx, "item");
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(input.m_120979_());
        // An item with no registry key falls back to EvtaNo.id("unknown") instead of null, so
        // callers always get a non-null id.
        return id == null ? EvtaNo.id("unknown") : id;
    }

    private static String format(long amount) {
        // Joins the configured symbol, a space, and the amount with grouped digits under
        // Locale.ROOT. Example: 1234567 becomes the symbol followed by " 1,234,567".
        return ShopConfig.C.currencySymbol.get() + " " + String.format(Locale.ROOT, "%,d", amount);
    }

    /** Returns the player names known to the saved data. */
    public static Map<UUID, String> knownPlayers(MinecraftServer server) {
        // Delegates straight to the saved data for this server; nothing else in this class calls
        // it.
        return ShopSavedData.get(server).knownPlayers();
    }
}
