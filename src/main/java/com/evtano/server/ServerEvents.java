package com.evtano.server;

import com.evtano.EvtaNo;
import com.evtano.command.ShopCommand;
import com.evtano.economy.BlackjackManager;
import com.evtano.economy.DoorGameManager;
import com.evtano.economy.PokerManager;
import com.evtano.economy.PrismaManager;
import com.evtano.economy.RaceManager;
import com.evtano.economy.RateLimiter;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TournamentManager;
import com.evtano.economy.TransactionResult;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundCasinoEvictPacket;
import com.evtano.price.ExternalRarityCompat;
import com.evtano.race.RaceSimulator;
import com.evtano.shop.Availability;
import com.evtano.shop.DiscountShopManager;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.PrismaShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ServerEvents {

    private static final int ROTATION_CHECK_INTERVAL = 10;
    private static int tickCounter = 0;

    // shortly after startup the catalog is rebuilt once more, when mod configs are loaded.
    private static final int LATE_REBUILD_TICKS = 100;
    private static int lateRebuildCountdown = LATE_REBUILD_TICKS;
    private static boolean lateRebuildDone = false;

    private static boolean prismaWindowWasOpen = false;

    private ServerEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        ShopCommand.register(event.getDispatcher(), event.getBuildContext());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ExternalRarityCompat.reset();
        ShopCatalog.rebuild(server);
        // These are reset here because the fields are static and survive a server stop; without
        // this a second start in the same process would skip the late rebuild.
        lateRebuildCountdown = LATE_REBUILD_TICKS;
        lateRebuildDone = false;
        // Night shop: rotate first, then resolve prices
        NightShopManager.tickRotation(server);
        DiscountShopManager.tickRotation(server);
        TournamentManager.ladeZeitplan(server);
        // The arguments are evaluated in order, so resolveOffers runs after the saved offers are
        // counted.
        EvtaNo.LOGGER.info("VegasCraft: night shop pool {} -> {} rolled -> {} resolved for clients",
                ShopCatalog.get().nightShopCandidates().size(),
                ShopSavedData.get(server).getNightShopOffers().size(),
                NightShopManager.resolveOffers(server).size());
        EvtaNo.LOGGER.info("VegasCraft: discount shop -> {} resolved for clients",
                DiscountShopManager.resolveOffers(server).size());

        // The calibration check runs on a daemon thread so startup is not blocked and the thread
        // cannot keep the JVM alive at shutdown.
        Thread book = new Thread(() -> RaceSimulator.verifyCalibration(3000),
                "VegasCraft race book check");
        book.setDaemon(true);
        book.start();
        logWheelTiers(server);
        logUnsellable();
        logWheelPoolIntegrity(server);
        logModPricing("traveloptics");
        EvtaNo.LOGGER.info("VegasCraft ready.");
    }

    /**
     * Check of the lucky wheel pool: every non-vanilla item with a wheel value
     * should be buyable somewhere. Items that are not are counted and a few of
     * them are listed as examples.
     */
    private static void logWheelPoolIntegrity(MinecraftServer server) {
        int buyable = 0;
        int rejected = 0;
        java.util.Map<String, Integer> perMod = new java.util.TreeMap<>();
        java.util.List<String> examples = new java.util.ArrayList<>();
        for (ShopEntry entry : ShopCatalog.get().allEntries().values()) {
            // Vanilla items are skipped, as are entries with no positive wheel value.
            if ("minecraft".equals(entry.itemId().m_135827_())) continue;
            if (PrismaManager.wheelValue(entry) <= 0) continue;
            if (entry.canBuyAnywhere()) {
                buyable++;
                perMod.merge(entry.itemId().m_135827_(), 1, Integer::sum);
            } else {
                rejected++;
                // At most 8 example ids are kept, while the rejected count still includes every
                // entry.
                if (examples.size() < 8) examples.add(entry.itemId().toString());
            }
        }
        EvtaNo.LOGGER.info("VegasCraft: wheel pool -> {} buyable across {}, {} kept out as not buyable. "
                + "Examples kept out: {}",
                buyable, perMod, rejected, examples.isEmpty() ? "none" : examples);
    }

    /**
     * Prints what a mod's items are valued at on the wheel, split into items
     * at 50k and above and items below.
     */
    private static void logModPricing(String namespace) {
        java.util.List<String> gear = new java.util.ArrayList<>();
        java.util.List<String> cheap = new java.util.ArrayList<>();
        for (ShopEntry entry : ShopCatalog.get().allEntries().values()) {
            if (!namespace.equals(entry.itemId().m_135827_())) continue;
            long value = PrismaManager.wheelValue(entry);
            String line = entry.itemId().m_135815_() + "=" + value
                    + (entry.canBuyAnywhere() ? "" : " (nicht kaufbar)")
                    + (entry.availability() == com.evtano.shop.Availability.NIGHT_ONLY ? " [nacht]" : "");
            // The split is at 50,000 inclusive: a value of 50000 counts as gear and 49999 as
            // cheap.
            if (value >= 50_000L) gear.add(line); else cheap.add(line);
        }
        // Sorting with null uses the natural String order, so each list is alphabetical by path.
        gear.sort(null);
        cheap.sort(null);
        // Only the first 12 lines of each list are printed, while the count is the full size.
        EvtaNo.LOGGER.info("VegasCraft: {} -> {} items at 50k+ : {}",
                namespace, gear.size(), gear.size() > 12 ? gear.subList(0, 12) : gear);
        EvtaNo.LOGGER.info("VegasCraft: {} -> {} items below 50k : {}",
                namespace, cheap.size(), cheap.size() > 12 ? cheap.subList(0, 12) : cheap);
    }

    /**
     * Counts the buyable items that have no sell price or are flagged
     * unsellable, and lists a few of those without a sell price.
     */
    private static void logUnsellable() {
        int total = 0;
        int flagged = 0;
        int unsellable = 0;
        java.util.List<String> examples = new java.util.ArrayList<>();
        for (ShopEntry entry : ShopCatalog.get().allEntries().values()) {
            if (!entry.canBuyAnywhere()) continue;
            total++;
            if (!entry.sellable()) unsellable++;
            // A sell price of zero or less counts as having none; this is counted separately from
            // the sellable flag, so one entry can be in both counts.
            if (entry.sellPrice() <= 0) {
                flagged++;
                if (examples.size() < 10) examples.add(entry.itemId().toString());
            }
        }
        EvtaNo.LOGGER.info("VegasCraft: {} buyable items, of which {} have no sell price and {} "
                        + "are flagged unsellable. Examples without a sell price: {}",
                total, flagged, unsellable,
                examples.isEmpty() ? "none" : examples);
    }

    /** Prints how many items landed in each wheel tier, so empty tiers are visible at startup. */
    private static void logWheelTiers(MinecraftServer server) {
        java.util.List<java.util.List<ShopEntry>> tiers = PrismaManager.buildTiers(server);
        StringBuilder sb = new StringBuilder();
        for (PrismaManager.Tier tier : PrismaManager.Tier.values()) {
            if (sb.length() > 0) sb.append(", ");
            // tiers is indexed by each enum ordinal, so buildTiers must return one list per Tier
            // in declaration order.
            sb.append(tier.key).append('=').append(tiers.get(tier.ordinal()).size())
                    .append(" (").append(tier.percent).append("%)");
        }
        EvtaNo.LOGGER.info("VegasCraft: lucky wheel tiers -> {}", sb);
    }

    /** The tables pay their stacks back while the server is stopping, before the world is saved. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PokerManager.closeTable(event.getServer());
        BlackjackManager.closeTable(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TournamentManager.vergiss();
        // The rate limiter is cleared in full so no per-player state carries over to the next
        // server start.
        com.evtano.economy.RateLimiter.clear();
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ShopSavedData data = ShopSavedData.get(player.f_8924_);
            data.checkIdentity(player.m_20148_(), player.m_36316_().getName());
            data.rememberName(player.m_20148_(), player.m_36316_().getName());
            // The current balance is written back to itself, which stores it explicitly for this
            // player.
            data.setBalance(player.m_20148_(), data.getBalance(player.m_20148_()));

            // a pending lucky wheel prize that is due is paid out on login
            if (PrismaManager.hasPendingPrize(data, player.m_20148_())
                    && PrismaManager.claimIfDue(player)) {
                player.m_5661_(net.minecraft.network.chat.Component
                        .m_237115_("message.evtano.prisma.prize_recovered"), false);
            }

            // The full sync comes after the prize claim, so the client receives the balance that
            // already includes it.
            ShopNetwork.syncEverything(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drop the per-player state held in memory
        RateLimiter.forget(event.getEntity().m_20148_());
        DoorGameManager.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work below runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        if (PokerManager.tick(server)) {
            ShopNetwork.broadcastPoker(server);
        }
        if (TournamentManager.tick(server)) {
            ShopNetwork.broadcastPoker(server);
        }
        // Tournament state is pushed once per second
        if (server.m_129921_() % 20 == 0) {
            ShopNetwork.broadcastTurnier(server);
        }

        // Race bets due: credits land in the purse, updated balance goes to the player
        if (com.evtano.economy.RaceManager.deliverDuePayouts(server) > 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                ShopNetwork.syncBalance(p);
            }
        }

        // Lucky wheel prizes due: paid out, updated balance goes to the players
        if (com.evtano.economy.PrismaManager.deliverDuePrizes(server) > 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                ShopNetwork.syncBalance(p);
            }
        }

        // A failing blackjack tick is logged so the rest of this tick still runs.
        try {
            if (BlackjackManager.tick(server)) {
                ShopNetwork.broadcastBlackjack(server, null, null);
            }
        } catch (RuntimeException e) {
            EvtaNo.LOGGER.error("VegasCraft: the blackjack table threw during its tick", e);
        }

        // Late rebuild: once mod configs are loaded, the catalog and rotations are rebuilt.
        if (!lateRebuildDone && --lateRebuildCountdown <= 0) {
            // The flag is set before the rebuild, so a rebuild that throws is not retried every
            // tick afterwards.
            lateRebuildDone = true;
            EvtaNo.LOGGER.info("VegasCraft: late catalog rebuild (mod configs are loaded now)");
            ShopCatalog.rebuild(server);
            // The rotations are rerolled after the rebuild because offers rolled at startup came
            // from the earlier catalog.
            NightShopManager.forceReroll(server);
            DiscountShopManager.forceReroll(server);
            ShopNetwork.broadcastCatalog(server);
            logWheelTiers(server);
        }

        // Everything below runs only every ROTATION_CHECK_INTERVAL ticks (10, so twice a second at
        // 20 ticks per second); the counter resets to 0 so the check repeats steadily.
        if (++tickCounter < ROTATION_CHECK_INTERVAL) return;
        tickCounter = 0;

        if (NightShopManager.tickRotation(server)) {
            ShopNetwork.broadcastNightShop(server);
            ShopNetwork.broadcastWheelPool(server);
        }

        if (DiscountShopManager.tickRotation(server)) {
            ShopNetwork.broadcastDiscountShop(server);
        }

        // When the prisma shop window changes state, clients are told; on
        // closing, players who may not stay are sent out of the casino.
        boolean prismaOpen = PrismaShopManager.isOpen(server);
        // Only a change in the open state is acted on; the field starts false, so a window that is
        // open at startup is broadcast on the first check.
        if (prismaOpen != prismaWindowWasOpen) {
            prismaWindowWasOpen = prismaOpen;
            EvtaNo.LOGGER.info("VegasCraft: prisma shop window {}", prismaOpen ? "opened" : "closed");
            ShopNetwork.broadcastPrisma(server);
            // Eviction happens only on the open-to-closed transition, not on every check while the
            // casino stays closed.
            if (!prismaOpen) evictFromClosedCasino(server);
        }
    }

    /**
     * Decides, for every online player, whether they must leave the closed
     * casino, takes them out of the poker queue and sends them out. The
     * decision sits in {@link PrismaShopManager#mustLeaveOnClose}.
     */
    private static void evictFromClosedCasino(MinecraftServer server) {
        int sent = 0;
        int seated = 0;
        int permanent = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID who = player.m_20148_();
            boolean mayStay = PrismaShopManager.isOpenFor(server, who);
            boolean atATable = PokerManager.isSeated(who)
                    || TournamentManager.imTurnier(who)
                    || BlackjackManager.table().seatOf(who) >= 0;
            // Players allowed to stay are counted as permanent passes, and the remaining ones kept
            // only by a seat are counted as seated.
            if (!PrismaShopManager.mustLeaveOnClose(mayStay, atATable)) {
                if (mayStay) permanent++; else seated++;
                continue;
            }
            // A null stake means the player is not queued at any poker table, so there is nothing
            // to unqueue.
            PokerManager.Stakes waiting = PokerManager.stakesOf(who);
            if (waiting != null) {
                TransactionResult back = PokerManager.leave(player, waiting);
                EvtaNo.LOGGER.info("VegasCraft: {} was queued at the {} table when the casino closed"
                        + " - unqueued with {}", player.m_36316_().getName(), waiting, back);
            }
            // A failed send is caught per player, so one failure does not stop the loop over the
            // remaining players.
            try {
                ShopNetwork.sendTo(player, new ClientboundCasinoEvictPacket());
                player.m_213846_(Component.m_237115_("gui.evtano.casino.evicted"));
                sent++;
            } catch (RuntimeException e) {
                EvtaNo.LOGGER.error("VegasCraft: could not send {} out of the closed casino",
                        player.m_36316_().getName(), e);
            }
        }
        EvtaNo.LOGGER.info("VegasCraft: casino closed - {} sent out, {} left seated, {} holding a permanent pass",
                sent, seated, permanent);
    }
}
