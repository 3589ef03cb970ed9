/*
 * Keeps the client's copy of the shop and casino state in static fields, filled by the accept
 * methods that the clientbound packets feed. Each handler stores its snapshot and, when the
 * matching screen is the current one, pushes it straight to that screen; screens read everything
 * else through the getters. The catalog arrives in chunks that are buffered until complete, then
 * indexed by item id and grouped into buyable categories. Timers are stored as ticks left plus the
 * wall-clock time of the sync and are counted down locally at 50 ms per tick. reset() clears the
 * catalog, offers, balance and Prisma flags and stops the shop music.
 */
package com.evtano.client;

import com.evtano.ModSounds;
import com.evtano.EvtaNo;
import com.evtano.client.gui.BlackjackScreen;
import com.evtano.client.gui.DoorGameScreen;
import com.evtano.client.gui.HorseRaceScreen;
import com.evtano.client.gui.LuckyWheelScreen;
import com.evtano.client.gui.PokerScreen;
import com.evtano.client.gui.PokerTableChoiceScreen;
import com.evtano.client.gui.ShopScreen;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PokerManager;
import com.evtano.economy.PrismaManager;
import com.evtano.network.CatalogEntryData;
import com.evtano.network.packet.ClientboundBalancePacket;
import com.evtano.network.packet.ClientboundBlackjackPacket;
import com.evtano.network.packet.ClientboundCatalogPacket;
import com.evtano.network.packet.ClientboundDiscountShopPacket;
import com.evtano.network.packet.ClientboundDoorGamePacket;
import com.evtano.network.packet.ClientboundNightShopPacket;
import com.evtano.network.packet.ClientboundOpenShopPacket;
import com.evtano.network.packet.ClientboundPokerStatePacket;
import com.evtano.network.packet.ClientboundPriceUpdatedPacket;
import com.evtano.network.packet.ClientboundPrismaPacket;
import com.evtano.network.packet.ClientboundPrismaResultPacket;
import com.evtano.network.packet.ClientboundRaceResultPacket;
import com.evtano.network.packet.ClientboundSpinResultPacket;
import com.evtano.network.packet.ClientboundTournamentPacket;
import com.evtano.network.packet.ClientboundTransactionPacket;
import com.evtano.network.packet.ClientboundWheelPoolPacket;
import com.evtano.price.SellPricing;
import com.evtano.shop.TradeRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All the client's cached knowledge of the server's shop (so the screen draws without
 * hitting the server every frame).
 */
public final class ClientShopState {

    /**
     * Every catalog entry keyed by its item id, including ones that cannot be bought; filled only
     * when the last catalog chunk arrives. A later entry with the same id replaces an earlier one.
     */
    private static final Map<ResourceLocation, CatalogEntryData> ENTRIES = new HashMap<>();
    /**
     * Buyable entries grouped per category in the server's category order; finalizeCatalog
     * rebuilds it as a whole.
     */
    private static final List<CategoryView> CATEGORIES = new ArrayList<>();
    /**
     * Current night-shop offers, replaced wholesale on each night-shop packet.
     */
    private static final List<NightOfferView> NIGHT_OFFERS = new ArrayList<>();
    /**
     * Current discount-shop offers, replaced wholesale on each discount packet; the getter hands
     * out this list itself, so callers see later replacements.
     */
    private static final List<DiscountOfferView> DISCOUNT_OFFERS = new ArrayList<>();

    /**
     * Item ids the wheel can land on, per Prisma tier; empty until the first wheel-pool packet,
     * which is what wheelPoolReady checks.
     */
    private static final EnumMap<
            PrismaManager.Tier, List<ResourceLocation>> WHEEL_TIERS = new EnumMap<>(PrismaManager.Tier.class);

    /** Buffer while a fragmented catalog is still arriving. */
    private static final List<CatalogEntryData> INCOMING = new ArrayList<>();
    /**
     * Category list from chunk 0, held until the catalog is complete.
     */
    private static final List<ClientboundCatalogPacket.Category> INCOMING_CATEGORIES = new ArrayList<>();
    /**
     * Chunk count announced by chunk 0; zero means no transfer has started, and it keeps
     * finalizeCatalog from running.
     */
    private static int expectedChunks = 0;
    /**
     * Chunk packets counted since the last chunk 0; it counts packets, not distinct chunk numbers,
     * so a repeated chunk also counts.
     */
    private static int receivedChunks = 0;

    /**
     * Last balance the server sent; zero until the first balance packet.
     */
    private static long balance = 0;
    /**
     * Currency labels keep these defaults until a shop-open packet supplies the server's own.
     */
    private static String currencySymbol = "¤";
    private static String currencyName = "Credits";
    /**
     * Long.MIN_VALUE marks that no night shop has been seen, so the first packet always counts as
     * a new period and clears REVEALED.
     */
    private static long nightShopPeriod = Long.MIN_VALUE;
    /** Night-shop items the player has revealed; cleared when the period changes. */
    private static final Set<ResourceLocation> REVEALED = new HashSet<>();
    /** Server-stated time until the night-shop rotation; counted down locally. */
    private static long nightShopTicksLeft = -1;
    /** Server-stated time until the discount-shop rotation, counted locally. */
    private static long discountTicksLeft = -1;
    /** When (system time) the night and discount info arrived; the local countdowns run from these. */
    private static long nightSyncedAt = 0;
    private static long discountSyncedAt = 0;
    /**
     * Page sizes; the packet handlers keep them at least 1.
     */
    private static int nightShopSlotsPerPage = 6;
    private static int discountSlotsPerPage = 12;
    /**
     * Set once the full catalog has been assembled; reset() clears it.
     */
    private static boolean catalogReady = false;
    private static long prismas = 0;
    /**
     * Slot counts and limits come with each Prisma packet; these values hold only until the first
     * one.
     */
    private static int nightSlots = 0;
    private static int nightSlotMax = 30;
    private static int discountSlots = 0;
    private static int discountSlotMax = 50;
    /**
     * Open flag from the last Prisma sync; the next sync compares against it to decide whether to
     * play the appear sound.
     */
    private static boolean prismaOpen = false;
    private static boolean prismaAlwaysOpen = false;
    /** Time until the Prisma's next change, counted locally. */
    private static long prismaTicksLeft = -1;
    /**
     * Wall-clock millis of the last Prisma sync; the Prisma, free-spin and free-door-run
     * countdowns all run from this one timestamp.
     */
    private static long prismaSyncedAt = 0;
    /** Long.MIN_VALUE = no sync seen yet. */
    private static long prismaCycle = Long.MIN_VALUE;
    /** Time until the next free spin, counted locally. */
    private static long freeSpinTicksLeft = 0;
    /**
     * Ticks until the next free door run, as of the last Prisma sync.
     */
    private static long freeDoorRunTicksLeft = 0;
    /**
     * Rate from the server, replaced on every Prisma sync.
     */
    private static int exchangeRate = 15000;

    /**
     * Admin flag from the last shop-open packet.
     */
    private static boolean admin = false;
    /** Last poker snapshot per stake table; the open screen pulls its own from here. */
    private static final EnumMap<PokerManager.Stakes,
            ClientboundPokerStatePacket> POKER_STATES =
            new EnumMap<>(PokerManager.Stakes.class);

    /** Last snapshot for the door game ({@link ClientboundDoorGamePacket#idle}
        until the first sync arrives). Not cleared by reset(). */
    private static ClientboundDoorGamePacket doorGame =
            ClientboundDoorGamePacket.idle();

    /** The last blackjack snapshot for this player's table (null until one arrives). */
    private static ClientboundBlackjackPacket blackjack;

    /** The last tournament snapshot, or null if none has arrived. */
    private static ClientboundTournamentPacket turnier;

    /**
     * Static holder only; never instantiated.
     */
    private ClientShopState() {
    }

    public static ClientboundBlackjackPacket blackjack() {
        return blackjack;
    }

    public static void acceptTurnier(ClientboundTournamentPacket p) {
        turnier = p;
    }

    public static ClientboundTournamentPacket turnier() {
        return turnier;
    }

    /**
     * Stores the snapshot first so a blackjack screen opened later can read it, then forwards it
     * to an open blackjack screen.
     */
    public static void acceptBlackjack(ClientboundBlackjackPacket packet) {
        blackjack = packet;
        if (Minecraft.m_91087_().f_91080_ instanceof BlackjackScreen screen) {
            screen.onState(packet);
        }
    }

    public static ClientboundDoorGamePacket doorGame() {
        return doorGame;
    }

    public static void acceptDoorGame(ClientboundDoorGamePacket packet) {
        doorGame = packet;
        Screen screen =
                Minecraft.m_91087_().f_91080_;
        if (screen instanceof DoorGameScreen dg) {
            dg.onState(packet);
        }
    }

    /**
     * Keeps one snapshot per stakes level; an open poker screen is updated only if it shows the
     * same stakes, so updates for other tables are stored but not pushed.
     */
    public static void acceptPokerState(ClientboundPokerStatePacket packet) {
        POKER_STATES.put(packet.stakes(), packet);
        Screen screen =
                Minecraft.m_91087_().f_91080_;
        if (screen instanceof PokerScreen ps
                && ps.stakes() == packet.stakes()) {
            ps.onState(packet);
        }
    }

    /**
     * Null until a snapshot for those stakes has arrived.
     */
    public static ClientboundPokerStatePacket pokerState(
            PokerManager.Stakes stakes) {
        return POKER_STATES.get(stakes);
    }

    public static void acceptSpinResult(ClientboundSpinResultPacket packet) {
        // An open wheel screen receives the result right away. Otherwise it is stored, so a wheel
        // screen opened later picks it up once through takePendingSpin.
        Screen screen =
                Minecraft.m_91087_().f_91080_;
        if (screen instanceof LuckyWheelScreen wheel) {
            // Clearing here stops a wheel screen opened later from replaying a result already
            // shown.
            PENDING_SPIN = null;
            wheel.onSpinResult(packet);
        } else {
            PENDING_SPIN = packet;
            // No wheel screen open: hand the result to the shop screen, if any.
            ShopScreen host = openScreen();
            if (host != null) {
                host.onSpinResult(packet);
            }
        }
    }

    /** The race resolved: shown on the race screen if it is open, otherwise reported
        in the action bar (failures always, wins only with a payout). */
    public static void acceptRaceResult(ClientboundRaceResultPacket packet) {
        Screen screen =
                Minecraft.m_91087_().f_91080_;
        if (screen instanceof HorseRaceScreen race) {
            race.onRaceResult(packet);
        } else if (Minecraft.m_91087_().f_91074_ != null) {
            if (!packet.result().ok()) {
                Minecraft.m_91087_().f_91074_.m_5661_(
                        packet.result().message(), true);
            } else if (packet.payout() > 0) {
                Minecraft.m_91087_().f_91074_.m_5661_(
                        Component.m_237110_(
                                "gui.evtano.race.won_away", packet.payout()),
                        true);
            }
        }
    }

    /** Hand the waiting spin to a freshly opened wheel screen (and clear it). */
    public static ClientboundSpinResultPacket takePendingSpin() {
        // Returns null when no result waits; a second call right after a take also returns null.
        ClientboundSpinResultPacket p = PENDING_SPIN;
        PENDING_SPIN = null;
        return p;
    }

    public static List<ResourceLocation> wheelPool(PrismaManager.Tier tier) {
        // Tiers the last pool packet did not cover give an empty list rather than null.
        List<ResourceLocation> pool = WHEEL_TIERS.get(tier);
        return pool == null ? List.of() : pool;
    }

    /**
     * True once any tier has a pool; a pool packet with no lists leaves it false.
     */
    public static boolean wheelPoolReady() {
        return !WHEEL_TIERS.isEmpty();
    }

    public static void acceptPrismaResult(ClientboundPrismaResultPacket packet) {
        // Prisma results reach only an open shop screen; otherwise they are dropped.
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onPrismaResult(packet);
        }
    }

    public static void acceptWheelPool(ClientboundWheelPoolPacket packet) {
        // Lists are matched to tiers by position in the enum's declaration order. For example,
        // with three tiers and two lists the third tier stays absent, and lists past the last tier
        // are ignored.
        WHEEL_TIERS.clear();
        PrismaManager.Tier[] tiers = PrismaManager.Tier.values();
        for (int i = 0; i < tiers.length && i < packet.byTier().size(); i++) {
            WHEEL_TIERS.put(tiers[i], List.copyOf(packet.byTier().get(i)));
        }
    }

    public static long prismas() {
        return prismas;
    }

    public static int nightSlots() {
        return nightSlots;
    }

    public static int nightSlotMax() {
        return nightSlotMax;
    }

    public static int discountSlots() {
        return discountSlots;
    }

    public static int discountSlotMax() {
        return discountSlotMax;
    }

    public static boolean prismaOpen() {
        return prismaOpen;
    }

    public static boolean prismaAlwaysOpen() {
        return prismaAlwaysOpen;
    }

    public static long prismaSecondsUntilOpen() {
        // Same rounding as secondsLeftSinceSync: 100 ticks at sync and 1,250 ms later gives 25
        // ticks elapsed, 75 left, and (75 + 19) / 20 = 4 seconds. Before any sync the -1 start
        // value clamps to 0.
        long elapsedTicks = (System.currentTimeMillis() - prismaSyncedAt) / 50L;
        long left = Math.max(0L, prismaTicksLeft - elapsedTicks);
        return (left + 19L) / 20L;
    }

    public static boolean hasFreeSpin() {
        // The tick count starts at 0, so a spin counts as free before any Prisma sync arrives.
        return freeSpinSecondsLeft() <= 0L;
    }

    public static long freeDoorRunSecondsLeft() {
        // Counted down from the Prisma sync time, like the spin timer below.
        return secondsLeftSinceSync(freeDoorRunTicksLeft);
    }

    public static long freeSpinSecondsLeft() {
        return secondsLeftSinceSync(freeSpinTicksLeft);
    }

    /** Ticks left at the last Prisma sync, counted down since then, in whole seconds rounded up. */
    private static long secondsLeftSinceSync(long ticksLeftAtSync) {
        // Integer division drops partial ticks; adding 19 before dividing by 20 rounds up, so 1
        // tick left still reads as 1 second and only 0 reads as 0.
        long elapsedTicks = (System.currentTimeMillis() - prismaSyncedAt) / 50L;
        long left = Math.max(0L, ticksLeftAtSync - elapsedTicks);
        return (left + 19L) / 20L;
    }

    public static int exchangeRate() {
        return exchangeRate;
    }

    public static long prismaTicksLeft() {
        // Unlike the seconds getters, this passes the -1 start value through unchanged before the
        // first sync, via countDown.
        return countDown(prismaTicksLeft, prismaSyncedAt);
    }

    // --------------------------------------------------------------------- packet hooks

    public static void acceptCatalog(ClientboundCatalogPacket packet) {
        // Chunk 0 starts a fresh transfer: it drops any half-received catalog and carries the
        // category list and the chunk total.
        if (packet.chunk() == 0) {
            INCOMING.clear();
            INCOMING_CATEGORIES.clear();
            INCOMING_CATEGORIES.addAll(packet.categories());
            expectedChunks = packet.totalChunks();
            receivedChunks = 0;
        }
        // Later chunks are taken in whatever order they arrive; only their count matters.
        INCOMING.addAll(packet.entries());
        receivedChunks++;

        // With totalChunks 3, the third packet since chunk 0 triggers finalizeCatalog; a
        // totalChunks of 0 never finalizes.
        if (receivedChunks >= expectedChunks && expectedChunks > 0) {
            finalizeCatalog();
        }
    }

    /**
     * Replaces ENTRIES and CATEGORIES from the buffers in one go, so readers never see a
     * half-built catalog, then empties the buffers.
     */
    private static void finalizeCatalog() {
        ENTRIES.clear();
        for (CatalogEntryData entry : INCOMING) {
            ENTRIES.put(entry.itemId(), entry);
        }
        // One list per category, in category order; entries whose id matches no category key are
        // left out of the categories but stay in ENTRIES.
        Map<String, List<CatalogEntryData>> grouped = new LinkedHashMap<>();
        for (ClientboundCatalogPacket.Category category : INCOMING_CATEGORIES) {
            grouped.put(category.modId(), new ArrayList<>());
        }
        for (CatalogEntryData entry : ENTRIES.values()) {
            // Sell-only entries are kept for the sell side and for wheel values but are not listed
            // for buying.
            if (!entry.canBuy()) continue;
            List<CatalogEntryData> bucket = grouped.get(entry.itemId().m_135827_());
            if (bucket != null) bucket.add(entry);
        }
        CATEGORIES.clear();
        for (ClientboundCatalogPacket.Category category : INCOMING_CATEGORIES) {
            List<CatalogEntryData> items = grouped.getOrDefault(category.modId(), List.of());
            // Categories with no buyable items are not shown.
            if (items.isEmpty()) continue;
            // Cheapest first, with ties broken by a string taken from the item id so the order is
            // repeatable.
            items.sort(Comparator.comparingLong(CatalogEntryData::buyPrice)
                    .thenComparing(e -> e.itemId().m_135815_()));
            CATEGORIES.add(new CategoryView(category.modId(), category.displayName(), List.copyOf(items)));
        }
        INCOMING.clear();
        INCOMING_CATEGORIES.clear();
        // Set only after CATEGORIES is filled, so a reader that sees true finds the full list.
        catalogReady = true;
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onCatalogUpdated();
        }
    }
    public static void acceptNightShop(ClientboundNightShopPacket packet) {
        // New period = new goods = nothing revealed yet.
        if (packet.period() != nightShopPeriod) {
            REVEALED.clear();
        }
        nightShopPeriod = packet.period();
        nightShopTicksLeft = packet.ticksUntilRotation();
        // Stamped now so nightShopTicksLeft counts down from this moment.
        nightSyncedAt = System.currentTimeMillis();
        // Clamped to at least 1 so a zero or negative value from the server never reaches the
        // screen.
        nightShopSlotsPerPage = Math.max(1, packet.slotsPerPage());
        NIGHT_OFFERS.clear();
        for (ClientboundNightShopPacket.Offer offer : packet.offers()) {
            NIGHT_OFFERS.add(new NightOfferView(
                    offer.itemId(), offer.price(), offer.regularPrice(), offer.sold()));
        }
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onCatalogUpdated();
        }
    }

    public static void acceptDiscountShop(ClientboundDiscountShopPacket packet) {
        // Same clamp as the night shop: a page size of 0 or less becomes 1.
        discountSlotsPerPage = Math.max(1, packet.slotsPerPage());
        discountTicksLeft = packet.ticksUntilRotation();
        discountSyncedAt = System.currentTimeMillis();
        DISCOUNT_OFFERS.clear();
        for (ClientboundDiscountShopPacket.Offer offer : packet.offers()) {
            DISCOUNT_OFFERS.add(new DiscountOfferView(
                    offer.itemId(), offer.price(), offer.regular(), offer.percent(),
                    offer.remaining()));
        }
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onCatalogUpdated();
        }
    }

    public static java.util.List<DiscountOfferView> discountOffers() {
        return DISCOUNT_OFFERS;
    }

    public static int discountSlotsPerPage() {
        return discountSlotsPerPage;
    }

    public static void acceptPrisma(ClientboundPrismaPacket packet) {
        // The previous open flag and cycle are captured before being overwritten, for the sound
        // check below.
        boolean wasOpen = prismaOpen;
        long previousCycle = prismaCycle;
        prismas = packet.prismas();
        nightSlots = packet.nightSlots();
        nightSlotMax = packet.nightSlotMax();
        discountSlots = packet.discountSlots();
        discountSlotMax = packet.discountSlotMax();
        prismaOpen = packet.open();
        prismaAlwaysOpen = packet.alwaysOpen();
        prismaTicksLeft = packet.ticksUntilChange();
        prismaSyncedAt = System.currentTimeMillis();
        prismaCycle = packet.cycle();
        freeSpinTicksLeft = packet.freeSpinTicksLeft();
        freeDoorRunTicksLeft = packet.freeDoorRunTicksLeft();
        exchangeRate = packet.exchangeRate();
        // Play the appear sound only when the Prisma newly opens or a new cycle starts,
        // not on every sync while it stays open.
        if (prismaOpen && !prismaAlwaysOpen && (!wasOpen || previousCycle != prismaCycle)) {
            // On the first sync with the Prisma open, the sound plays, since the cycle starts at
            // Long.MIN_VALUE. A later sync with the same cycle while it is still open stays
            // silent, and an always-open Prisma never plays it.
            Minecraft mc = Minecraft.m_91087_();
            // No sound without a player in the world.
            if (mc.f_91074_ != null) {
                mc.m_91106_().m_120367_(
                        SimpleSoundInstance.m_119752_(
                                ModSounds.PRISMA_APPEAR.get(), 1.0F));
            }
        }
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onCatalogUpdated();
        }
    }

    /**
     * Backs out of any casino game screens on top until the shop screen is reached, which
     * then leaves the casino. Other screens are left alone. Gives up after six steps and
     * closes the screen outright.
     */
    public static void evictFromCasino() {
        Minecraft mc = Minecraft.m_91087_();
        // Each hop closes one casino screen and checks what replaced it.
        for (int hop = 0; hop < 6; hop++) {
            Screen screen = mc.f_91080_;
            if (screen instanceof ShopScreen shop) {
                shop.leaveCasino();
                return;
            }
            if (!(screen instanceof PokerScreen)
                    && !(screen instanceof PokerTableChoiceScreen)
                    && !(screen instanceof LuckyWheelScreen)
                    && !(screen instanceof DoorGameScreen)
                    && !(screen instanceof BlackjackScreen)
                    && !(screen instanceof HorseRaceScreen)) {
                // Not a casino screen: don't yank it away.
                return;
            }
            // If closing didn't change the screen, force it closed.
            screen.m_7379_();
            // Closing left the same screen in place, so looping again would change nothing; clear
            // the screen and stop.
            if (mc.f_91080_ == screen) {
                mc.m_91152_(null);
                return;
            }
        }
        // Reached only when six hops each closed a casino screen without reaching the shop screen.
        EvtaNo.LOGGER.warn(
                "VegasCraft: could not find the way out of the casino in six steps; closing the screen outright.");
        mc.m_91152_(null);
    }

    public static void acceptBalance(ClientboundBalancePacket packet) {
        // Stored even with no shop screen open, so a screen opened later shows the current value.
        balance = packet.balance();
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onBalanceUpdated(balance);
        }
    }

    public static void acceptPriceUpdate(ClientboundPriceUpdatedPacket packet) {
        // Price updates reach only an open shop screen; otherwise they are dropped.
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onPriceUpdated(packet);
        }
    }

    public static void acceptTransaction(ClientboundTransactionPacket packet) {
        ShopScreen screen = openScreen();
        if (screen != null) {
            screen.onTransaction(packet);
        } else if (!packet.result().ok()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(packet.result().message(), true);
            }
        }
    }

    public static void openScreen(ClientboundOpenShopPacket packet) {
        // Currency and admin flag are set before the screen is created, so it reads the new
        // values.
        currencySymbol = packet.currencySymbol();
        currencyName = packet.currencyName();
        admin = packet.admin();
        Minecraft.m_91087_().m_91152_(new ShopScreen());
    }

    /**
     * Null unless the shop screen itself is the current screen; with a casino screen on top of it,
     * the shop callbacks are skipped.
     */
    private static ShopScreen openScreen() {
        return Minecraft.m_91087_().f_91080_ instanceof ShopScreen shop ? shop : null;
    }

    public static boolean catalogReady() {
        return catalogReady;
    }

    public static List<CategoryView> categories() {
        return CATEGORIES;
    }

    public static List<NightOfferView> nightOffers() {
        return NIGHT_OFFERS;
    }

    /**
     * Null for ids not in the last complete catalog.
     */
    public static CatalogEntryData entry(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    /** The item's catalog value for the wheel: buy price, else sell price. */
    public static long wheelValue(ResourceLocation id) {
        CatalogEntryData entry = ENTRIES.get(id);
        // Zero for unknown ids; a buy price of 0 or less falls back to the sell price.
        if (entry == null) return 0;
        return entry.buyPrice() > 0 ? entry.buyPrice() : entry.sellPrice();
    }

    public static boolean isAdmin() {
        return admin;
    }

    public static long balance() {
        return balance;
    }

    public static String currencySymbol() {
        return currencySymbol;
    }

    public static String currencyName() {
        return currencyName;
    }

    public static boolean isRevealed(ResourceLocation id) {
        return REVEALED.contains(id);
    }

    /**
     * Revealed ids last until the night-shop period changes or reset() runs.
     */
    public static void reveal(ResourceLocation id) {
        REVEALED.add(id);
    }

    public static int nightShopSlotsPerPage() {
        return nightShopSlotsPerPage;
    }

    public static long nightShopTicksLeft() {
        return countDown(nightShopTicksLeft, nightSyncedAt);
    }

    public static long discountTicksLeft() {
        return countDown(discountTicksLeft, discountSyncedAt);
    }

    private static long countDown(long ticksAtSync, long syncedAt) {
        // Negative tick counts mean unknown and are passed through, and a syncedAt of 0 means no
        // sync yet. Otherwise 1,000 ms after a sync of 40 ticks gives 20 elapsed and 20 left,
        // never below 0.
        if (ticksAtSync < 0 || syncedAt == 0) {
            return ticksAtSync;
        }
        long elapsedTicks = (System.currentTimeMillis() - syncedAt) / 50L;
        return Math.max(0, ticksAtSync - elapsedTicks);
    }

    public static long nightShopPeriod() {
        return nightShopPeriod;
    }

    // ------------------------------------------------------------------ sell side

    /**
     * Everything in the local player's inventory that can be sold, grouped by catalog
     * entry with counts and totals (same {@link TradeRules} checks, NBT matching and
     * unit pricing as a sale).
     */
    public static List<SellableView> sellableInventory() {
        Minecraft mc = Minecraft.m_91087_();
        List<SellableView> result = new ArrayList<>();
        // No player: an empty list.
        if (mc.f_91074_ == null) {
            return result;
        }
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        Map<ResourceLocation, Long> totals = new LinkedHashMap<>();
        for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
            // Empty stacks, stacks the trade rules reject and discount purchases are skipped
            // before any catalog lookup.
            if (stack.m_41619_()
                    || TradeRules.checkStackSellable(stack) != TradeRules.StackRejection.OK
                    // Items bought in the discount shop can't be sold.
                    || EconomyManager.isDiscountBought(stack)) {
                continue;
            }
            CatalogEntryData entry = entryForStack(stack);
            if (entry == null
                    || !entry.canSell()) {
                continue;
            }
            ResourceLocation id = entry.itemId();
            // Counts and totals merge per entry id, so several stacks of the same entry form one
            // line.
            counts.merge(id, stack.m_41613_(), Integer::sum);
            // The unit price is worked out per stack, so stacks of one entry can pay different
            // amounts: 10 items at 5 and 2 at 8 give a total of 66 for 12 items.
            totals.merge(id,
                    SellPricing.unitPrice(entry.sellPrice(), stack)
                            * stack.m_41613_(), Long::sum);
        }
        counts.forEach((id, count) -> {
            CatalogEntryData entry = ENTRIES.get(id);
            if (entry != null) {
                result.add(new SellableView(entry, count, totals.getOrDefault(id, 0L)));
            }
        });
        // Negating the total sorts the biggest payouts first; equal totals fall back to the id
        // string.
        result.sort(Comparator.comparingLong((SellableView v) -> -v.total())
                .thenComparing(v -> v.entry().itemId().m_135815_()));
        return result;
    }

    /**
     * Resolve a stack to its catalog entry: the exact NBT variant if such an entry exists,
     * else the plain item.
     */
    public static CatalogEntryData entryForStack(ItemStack stack) {
        // Null when the item has no registry key.
        ResourceLocation base = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (base == null) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        // Only stacks with a non-empty tag look for an NBT variant; the scan visits every entry
        // and returns the first match in HashMap order.
        if (tag != null && !tag.m_128456_()) {
            for (CatalogEntryData candidate : ENTRIES.values()) {
                if (candidate.baseItemId() != null && candidate.nbt() != null
                        && base.equals(candidate.baseItemId())
                        && tag.equals(candidate.nbt())) {
                    return candidate;
                }
            }
        }
        // With no matching variant, the plain item's entry is used, or null if there is none.
        return ENTRIES.get(base);
    }

    /** A stack for the entry this id names (with its NBT), else for the plain item. */
    public static ItemStack stackFor(ResourceLocation id) {
        CatalogEntryData entry = ENTRIES.get(id);
        if (entry != null) {
            // An entry names its item by baseItemId, which can differ from the entry id for NBT
            // variants.
            Item item = ForgeRegistries.ITEMS.getValue(entry.baseItemId());
            // An unknown item gives the empty stack rather than null.
            if (item == null) {
                return ItemStack.f_41583_;
            }
            ItemStack stack = new ItemStack(item);
            if (entry.nbt() != null && !entry.nbt().m_128456_()) {
                stack.m_41751_(entry.nbt().m_6426_());
            }
            return stack;
        }
        // For ids not in the catalog: the plain item for that id, or the empty stack.
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * Clears the catalog, offers, buffers, balance, admin flag, Prisma flags, free-spin timer,
     * pending spin, revealed set and wheel pool. It keeps the currency labels, the night-shop
     * period, the other timers, the slot counts, and the poker, blackjack, tournament and
     * door-game snapshots.
     */
    public static void reset() {
        ENTRIES.clear();
        CATEGORIES.clear();
        NIGHT_OFFERS.clear();
        DISCOUNT_OFFERS.clear();
        INCOMING.clear();
        INCOMING_CATEGORIES.clear();
        expectedChunks = 0;
        receivedChunks = 0;
        catalogReady = false;
        balance = 0;
        admin = false;
        prismas = 0; prismaOpen = false; prismaAlwaysOpen = false;
        prismaCycle = Long.MIN_VALUE; freeSpinTicksLeft = 0; PENDING_SPIN = null;
        REVEALED.clear();
        WHEEL_TIERS.clear();
        // Stop the shop music right away.
        ShopMusic.stopImmediately();
    }

    /**
     * Spin result waiting for a wheel screen; acceptSpinResult sets it, and takePendingSpin, an
     * open wheel screen or reset() clears it.
     */
    private static ClientboundSpinResultPacket PENDING_SPIN;

    // ------------------------------------------------------------------ view records

    public record CategoryView(String modId, String displayName, List<CatalogEntryData> items) {
    }

    /**
     * A night-shop offer as shown, with the sold flag taken from the server.
     */
    public record NightOfferView(ResourceLocation itemId, long price, long regularPrice, boolean sold) {

        public int discountPercent() {
            // Rounded share off the regular price: 75 against 100 gives 25. A regular price of 0
            // or less gives 0, and a price above the regular one gives a negative value.
            return regularPrice <= 0 ? 0 : (int) Math.round(
                    (1.0 - (double) price / regularPrice) * 100.0);
        }
    }

    public record DiscountOfferView(ResourceLocation itemId, long price, long regular,
                                    int percent, int remaining) {

        /**
         * A remaining count of zero or less counts as sold out.
         */
        public boolean soldOut() {
            return remaining <= 0;
        }
    }

    /**
     * One inventory line for the Sell tab: how many of this entry you carry, and the
     * total the whole lot fetches.
     */
    public record SellableView(CatalogEntryData entry, int count, long total) {

        /** Average per-item payout; the plain sell price when nothing is counted. */
        public long unitPrice() {
            // Integer average: a total of 250 over 3 items gives 83.
            return count <= 0 ? entry.sellPrice() : total / count;
        }
    }
}
