package com.evtano.economy;

import com.evtano.poker.PokerBot;
import com.evtano.poker.PokerTable;
import com.evtano.poker.RangeAsync;
import com.evtano.shop.PrismaShopManager;

import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side authority for the standing poker tables, one per
 * {@linkplain Stakes#fest() standing stake level}. Each level has its own
 * {@link PokerTable}, its own host and its own bot clock.
 *
 * <p>The first human to {@link #join} a table becomes its {@linkplain #host host};
 * the host alone {@linkplain #addBot adds} and {@linkplain #removeBot removes} bots
 * and {@linkplain #deal deals}. Acting in a hand is up to each seated player.</p>
 *
 * <p>Buying in takes the chips from the player's balance; {@link #leave} and
 * {@link #closeTable} credit the remaining stack back. Nothing here is saved —
 * tables, hands and hosts live in memory only.</p>
 */
public final class PokerManager
{
    /** Small blind of the low table. */
    public static final long SMALL_BLIND = 500L;
    /** Big blind of the low table. */
    public static final long BIG_BLIND = 1000L;
    /** Largest buy-in at the low table. */
    public static final long MAX_BUY_IN = 100_000L;
    /** Smallest buy-in at the low table. */
    public static final long MIN_BUY_IN = 10_000L;

    public enum Notice { NONE, TOO_POOR }

    /**
     * These are plain HashMaps, so they assume access from one thread only, the server thread.
     */
    private static final java.util.Map<UUID, Notice> notices = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Long> noticeAmounts = new java.util.HashMap<>();

    private PokerManager() {}

    /** How far, either way, a bot's stake strays from the humans' average stack. */
    private static final double BOT_STAKE_SPREAD = 0.10;

    // -------------------------------------------------------------------
    // Notices
    // -------------------------------------------------------------------

    private static void notify(UUID id, Notice n, long amount)
    {
        // A newer notice replaces an older one. Both maps are written together so the notice and
        // its amount stay paired.
        notices.put(id, n);
        noticeAmounts.put(id, amount);
    }

    /** Hands over — and forgets — the pending notice for this player, if any. */
    public static Notice takeNotice(UUID id)
    {
        // Removing the notice makes each one deliver only once. takeNoticeAmount must be called on
        // its own, because its amount is stored in a separate map.
        Notice n = notices.remove(id);
        return n == null ? Notice.NONE : n;
    }

    /** The amount the pending notice refers to, or 0 when there is none. */
    public static long takeNoticeAmount(UUID id)
    {
        Long n = noticeAmounts.remove(id);
        return n == null ? 0L : n;
    }

    /** Pool of names handed out to bots. */
    private static final String[] BOT_NAMES = {
        "Colt Callahan", "Six Gun Silas", "Dead Eye Dutch", "Holster Hank", "Trigger Tobias",
        "Gunsmoke Gil", "Outlaw Orrin", "Bandit Barnaby", "Rustler Rufus", "Bounty Bartlett",
        "Hired Gun Hoyt", "Quickdraw Quill", "Winchester Wes", "Buckshot Burl", "Deputy Dorsey",
        "Dustbowl Dale", "Tumbleweed Tom", "Cattle Drive Cy", "Chuckwagon Chet", "Longhorn Lem",
        "Saddle Sore Sam", "Branding Bill", "Stampede Stroud", "Drover Dawes", "Homestead Hume",
        "Prairie Pike", "Bunkhouse Boyd", "Wrangler Whit", "Coyote Cassidy", "Sagebrush Silas",
        "Faro Fenwick", "Barkeep Brad", "Whiskey Walt", "Piano Pete", "Marshal Mord",
        "Cardsharp Colby", "Shotgun Sheriff", "Riverboat Rand", "Snake Oil Sy", "Gambler Grady",
        "Bootheel Brock", "Poker Face Pike", "Highstakes Hol", "Chipwood Cormac", "Spittoon Sturge",
        "Boot Hill Barn", "Hangman Hobbs", "Gallows Grover", "Pinebox Prent", "Buzzard Bailey",
        "Last Ride Lud", "Widowed Wendell", "Preacher Pardee", "Undertaker Udo", "Six Feet Sutton",
        "Cold Ground Cy", "Epitaph Elias", "Requiem Roscoe", "Dry Gulch Dade", "Gravedigger Gus",
        "Urn Ulysses", "Plot Purchase", "Vault Vernon", "Spade Sexton", "Pine Box Pete",
        "Wreath Wallace", "Bier Bertram", "Sod Sorenson", "Ossuary Otto", "Headstone Hugh",
        "Lichgate Liam", "Cairn Callum", "Tomb Tobias", "Grave Goods", "Churchyard Cy",
        "Necropolis Ned", "Wraith Wendell", "Spectre Simon", "Phantom Fee", "Shade Sylvester",
        "Cold Spot Kip", "Rattle Rufus", "Ouija Orson", "Scalpel Selby", "Morgue Milton",
        "Rigor Rodney", "Cadaver Clyde", "Gurney Gus", "Lividity Lex", "Toxin Theo",
        "Pathology Paz", "Arrears Arno", "Default Doyle", "Pawn Ticket Pip", "Debt Duncan",
        "Marker Marlon", "Bankrupt Basil", "Deficit Dooley", "Limp In Larry", "Three Bet Tam",
        "Squeeze Quentin", "Barrel Barney", "Min Raise Milo", "Snap Call Stan", "Blocker Blake",
        "Value Town Vic", "Dead Mans Hand", "Backdoor Bruno", "Runner Runner", "Quads Quincy",
        "Nut Low Nolan", "Wheel Wilhelm", "Broadway Bo", "Suited Trash", "Set Mine Sven",
        "Rabbit Foot Ray", "Black Cat Bram", "Broken Glass Bo", "Charm Cormac", "Jinx Jeremiah",
        "Magpie Merrick", "Cross Finger Cy", "Lucky Sock Lou",
        "Closing Time Cy", "Curfew Colm", "Small Hours Sal", "Graveyard Gil", "Eleventh Hour",
        "Tick Tock Tam", "Sunrise Selim", "Last Orders Len", "Downpour Dermot", "Thunder Thadd",
        "Fog Bank Fitz", "Landslide Lars", "Wildfire Wren", "Blight Barnaby", "Quicksand Quill",
        "Avalanche Avi", "Permafrost Pel",
        "Card Shark Coe", "Leech Lionel", "Weasel Wilbur", "Jackal Jonty", "Bloodhound Bo",
        "Piranha Pim", "Buzzard Barrett", "Anchor Ambrose", "Bilge Bartho", "Ferryman Fell",
        "Keelhaul Karim", "Waterline Wynn", "Salvage Simeon", "Squall Soren", "Marooned Mick",
        "Pyre Pascal", "Smoulder Sy", "Kindling Knox", "Soot Solomon", "Firetrap Fidel",
        "Char Chapman", "Tinder Tomas", "Smoke Ring Sim",
        "Limbo Lazlo", "Reckoning Reg", "Penance Pyotr", "Absolution Abe", "Novena Nikos",
        "Pearly Gates Pa", "Reliquary Rem", "Psalm Percival", "Beatitude Bo", "Codicil Conrad",
        "Intestate Ivo", "Legacy Lorcan", "Disinherit Dov", "Lien Leopold", "Caveat Casimir",
        "Attorney Ash",
        "Grinder Godfrey", "Foundry Fergus", "Boiler Boris", "Conveyor Cal", "Scrapyard Silas",
        "Turbine Terry", "Assembly Anton", "Stale Bread Stu", "Bitter Almond", "Gristle Godwin",
        "Rancid Rollo", "Dry Toast Tam", "Corked Cormac", "Crumb Cassius", "Silent Partner",
        "Hush Money Hal", "Mute Moss", "Deadpan Delf", "Stone Face Stig", "Vacuum Vasil",
        "Static Sorley", "Frostbite Fen", "Numb Nikolai", "Tundra Tavish", "Coin Flip Colm",
        "Sample Size Sam", "Regression Rex", "Cooler Corney", "Heater Hendrik", "Downswing Dane",
        "Fortune Fabri", "Dice Man Dov",
        "Floorman Fergal", "Rake Collector", "Chip Runner Cai", "Doorman Dmitri", "Cage Cashier Ky",
        "Mop Man Marek", "Bouncer Brendan", "Comp Clerk Cato", "Valet Vasily", "Night Manager",
    };

    /**
     * The name in lower case, with every run of other characters turned into a
     * single underscore and trailing underscores removed.
     */
    public static String slug(String name)
    {
        // Case is folded with Locale.ROOT so the result does not depend on the server's locale.
        // For example, "Six Gun Silas" gives "six_gun_silas".
        StringBuilder out = new StringBuilder(name.length());
        for (char c : name.toLowerCase(java.util.Locale.ROOT).toCharArray())
        {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                out.append(c);
            }
            else if (out.length() > 0 && out.charAt(out.length() - 1) != '_')
            {
                out.append('_');
            }
        }
        // Trailing underscores are trimmed, so "Pete!" gives "pete". A name with no letters or
        // digits gives an empty string.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '_')
        {
            out.setLength(out.length() - 1);
        }
        return out.toString();
    }

    /** A copy of the name pool. */
    public static String[] botNames()
    {
        // A clone is returned so callers cannot change the shared pool.
        return BOT_NAMES.clone();
    }

    /** How many faces {@link PokerTable.Seat#face} draws from. */
    public static int faceCount()
    {
        return FACE_COUNT;
    }

    /** Number of faces a bot can wear. */
    private static final int FACE_COUNT = 25;

    /** Ticks a present human gets to act before the hand is folded for them. */
    public static final int BEDENKZEIT = 800;

    private static final java.util.Random RANDOM = new java.util.Random();

    /**
     * Stake levels. {@link #LOW} and {@link #HIGH} are standing tables with a
     * fixed buy-in range and fixed blinds. {@link #TOURNAMENT} is run by the
     * tournament code and has no table here; {@link #fest()} tells the standing
     * levels apart from it.
     */
    public enum Stakes
    {
        LOW(MIN_BUY_IN, MAX_BUY_IN, SMALL_BLIND, BIG_BLIND),
        HIGH(500_000L, 1_000_000L, 10_000L, 20_000L),
        TOURNAMENT(0L, 0L, 25L, 50L);

        public final long min;
        public final long max;
        /** This table's own blinds — see {@link #table(Stakes)}. */
        public final long smallBlind;
        public final long bigBlind;

        /** Standing tables only — see the note on {@link #TOURNAMENT}. */
        public boolean fest()
        {
            return this != TOURNAMENT;
        }

        Stakes(long min, long max, long smallBlind, long bigBlind)
        {
            this.min = min;
            this.max = max;
            this.smallBlind = smallBlind;
            this.bigBlind = bigBlind;
        }
    }

    /** One standing table with its host and clocks. */
    private static final class Room
    {
        final Stakes stakes;
        PokerTable table;
        UUID host;
        /** Game time at which the bot to act takes its move, or {@code 0} when no decision is pending. */
        long actAt;
        /** {@code [seat, deadline]} of the running grace period for a human to act, or {@code null}. */
        long[] frist;

        Room(Stakes stakes)
        {
            this.stakes = stakes;
        }
    }

    private static final EnumMap<Stakes, Room> ROOMS = new EnumMap<>(Stakes.class);

    /**
     * ROOMS is filled once, when the class loads, with one room for each standing level. Code
     * elsewhere relies on room() never returning null for those levels.
     */
    static
    {
        // TOURNAMENT gets no room here.
        for (Stakes s : Stakes.values())
        {
            if (s.fest())
            {
                ROOMS.put(s, new Room(s));
            }
        }
    }

    /**
     * The room of a standing table; {@code null} means LOW. Asking for the
     * tournament logs an error and falls back to LOW rather than returning null.
     */
    private static Room room(Stakes stakes)
    {
        // A null level falls back to LOW. The tournament level has no room in ROOMS and would
        // otherwise give null, so it is logged and also served LOW.
        if (stakes == null || stakes.fest())
        {
            return ROOMS.get(stakes == null ? Stakes.LOW : stakes);
        }
        com.evtano.EvtaNo.LOGGER.error("VegasCraft: asked PokerManager for the tournament table - that table belongs to TournamentManager", new IllegalStateException());
        return ROOMS.get(Stakes.LOW);
    }

    /** Which standing table this player sits or waits at, or {@code null}. */
    public static Stakes stakesOf(UUID player)
    {
        for (Room r : ROOMS.values())
        {
            if (r.table != null && (r.table.seatOf(player) >= 0 || r.table.isQueued(player)))
            {
                return r.stakes;
            }
        }
        return null;
    }

    /** The one table at this {@code stakes}, created on demand. */
    public static PokerTable table(Stakes stakes)
    {
        // The null check is repeated here so the new table takes LOW's blinds, not null's.
        Stakes at = stakes == null ? Stakes.LOW : stakes;
        Room room = room(at);
        if (room.table == null)
        {
            // Blinds are fixed when the table is first created. Changing a level's blinds only
            // reaches a table created after the change.
            room.table = new PokerTable(at.smallBlind, at.bigBlind, RANDOM);
        }
        return room.table;
    }

    /** Whether this player is seated at any of the standing tables right now. */
    public static boolean isSeated(UUID player)
    {
        for (Room r : ROOMS.values())
        {
            if (r.table != null && r.table.seatOf(player) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /** The player who hosts this table, or {@code null} when no human hosts it. */
    public static UUID host(Stakes stakes)
    {
        return room(stakes).host;
    }

    /** Whether this player hosts this table. */
    public static boolean isHost(ServerPlayer player, Stakes stakes)
    {
        UUID host = room(stakes).host;
        return host != null && host.equals(player.m_20148_());
    }

    /** Hand the host role to the first human still seated, or to nobody. */
    private static void passHostOn(Stakes stakes)
    {
        Room room = room(stakes);
        PokerTable t = table(stakes);
        // Picks the lowest-numbered human seat, not the one who joined earliest.
        for (int i = 0; i < PokerTable.SEATS; i++)
        {
            PokerTable.Seat s = t.seat(i);
            if (s != null && !s.bot && s.player != null)
            {
                room.host = s.player;
                return;
            }
        }
        room.host = null;
    }

    /**
     * Empty every table on server stop, crediting each player's remaining
     * stack back to their balance.
     */
    public static void closeTable(net.minecraft.server.MinecraftServer server)
    {
        ShopSavedData data = ShopSavedData.get(server);
        for (Room room : ROOMS.values())
        {
            if (room.table == null)
            {
                continue;
            }
            for (int i = 0; i < PokerTable.SEATS; i++)
            {
                PokerTable.Seat s = room.table.seat(i);
                if (s != null && s.player != null && s.stack > 0L)
                {
                    // Each stack is credited back before the table is dropped.
                    data.setBalance(s.player, data.getBalance(s.player) + s.stack);
                    com.evtano.EvtaNo.LOGGER.info("VegasCraft: {} poker table closing, {} coins returned to {}",
                            room.stakes, s.stack, s.player);
                }
            }
            // Queued claims are refunded in full, as in leave.
            for (UUID id : data.knownPlayers().keySet())
            {
                long queued = room.table.unqueue(id);
                if (queued > 0L)
                {
                    data.setBalance(id, data.getBalance(id) + queued);
                }
            }
            // Clearing the table, host and bot clock makes the next table() call build a fresh
            // table. The grace period, frist, is left as it is.
            room.table = null;
            room.host = null;
            room.actAt = 0L;
        }
    }

    // -------------------------------------------------------------------
    // Seat lifecycle
    // -------------------------------------------------------------------

    /**
     * Sit a player at a free chair of this table, buying in with their balance
     * up to the level's maximum. Sitting is undone with {@link #leave}.
     */
    public static TransactionResult join(ServerPlayer player, Stakes stakes, int seat)
    {
        // Only players the shop is open for may buy in.
        if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_()))
        {
            return TransactionResult.PRISMA_SHOP_CLOSED;
        }
        if (!RateLimiter.tryConsume(player.m_20148_()))
        {
            return TransactionResult.RATE_LIMITED;
        }
        PokerTable t = table(stakes);
        UUID id = player.m_20148_();
        // A seat or claim at this same table is ruled out first. The scan over all tables that
        // follows covers a seat or claim at the other level.
        if (t.seatOf(id) >= 0 || t.isQueued(id))
        {
            return TransactionResult.ALREADY_BOUGHT;
        }
        // A player holds at most one table, seated or waiting.
        if (stakesOf(id) != null)
        {
            return TransactionResult.ALREADY_BOUGHT;
        }
        // Chairs are indexed 0 to 5, the same fixed count of six that every loop in this class
        // walks.
        if (seat < 0 || seat >= PokerTable.SEATS)
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        // The chair is taken or already claimed.
        if (t.seat(seat) != null || t.isQueuedFor(seat))
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long balance = data.getBalance(id);
        // Below this level's minimum: leave a notice for the player.
        if (balance < stakes.min)
        {
            notify(id, Notice.TOO_POOR, stakes.min);
            return TransactionResult.NOT_ENOUGH_MONEY;
        }
        // The whole balance is staked, up to the level's maximum. For example, a balance of
        // 250,000 at LOW buys in for 100,000 and leaves 150,000.
        long buyIn = buyInFor(balance, stakes);
        // The balance is debited before sit is called, and the result of sit is not checked here.
        data.setBalance(id, balance - buyIn);
        t.sit(seat, player.m_36316_().getName(), false, id, buyIn);
        // The first human at a table without a host becomes its host.
        Room room = room(stakes);
        if (room.host == null)
        {
            room.host = id;
        }
        return TransactionResult.SUCCESS;
    }

    /** The buy-in for this balance: all of it, capped at the level's maximum. */
    static long buyInFor(long balance, Stakes stakes)
    {
        return Math.min(balance, stakes.max);
    }

    /**
     * Stand a seated or waiting player up, handing their stack back to their balance.
     */
    public static TransactionResult leave(ServerPlayer player, Stakes stakes)
    {
        // Leave the table the player is actually at, whichever was asked for.
        Stakes at = stakesOf(player.m_20148_());
        if (at != null)
        {
            stakes = at;
        }
        PokerTable t = table(stakes);
        UUID id = player.m_20148_();
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        // A waiting claim is refunded in full.
        long queued = t.unqueue(id);
        if (queued >= 0L)
        {
            data.setBalance(id, data.getBalance(id) + queued);
            return TransactionResult.SUCCESS;
        }
        int seat = t.seatOf(id);
        if (seat < 0)
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        long stack = t.stand(seat);
        // The table refuses to let the seat go right now.
        if (stack < 0L)
        {
            return TransactionResult.RATE_LIMITED;
        }
        data.setBalance(id, data.getBalance(id) + stack);
        // A leaving host hands the role on.
        if (id.equals(room(stakes).host))
        {
            passHostOn(stakes);
        }
        return TransactionResult.SUCCESS;
    }

    // -------------------------------------------------------------------
    // Bots — host only
    // -------------------------------------------------------------------

    /** Sit a bot on the first free chair, requested by the host. */
    public static TransactionResult addBot(ServerPlayer player, Stakes stakes)
    {
        if (!isHost(player, stakes))
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        PokerTable t = table(stakes);
        int free = t.freeSeat();
        if (free < 0)
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        // Avoid duplicate names and faces at one table.
        String name = pickBotName(t);
        int face = pickBotFace(t);
        // Stake the bot near the humans' average.
        long stake = botStake(averageStake(t), stakes, RANDOM);
        // The level's buy-in range bounds the stake, but no balance is charged for a bot.
        if (!t.sit(free, name, true, null, stake))
        {
            // The table refused the seat.
            return TransactionResult.RATE_LIMITED;
        }
        // The face is set only after sit succeeds, since the seat must exist first.
        t.seat(free).face = face;
        return TransactionResult.SUCCESS;
    }

    /** Average stack of the humans at the table, or 0 when there are none. */
    static long averageStake(PokerTable t)
    {
        long sum = 0L;
        int players = 0;
        for (int i = 0; i < PokerTable.SEATS; i++)
        {
            PokerTable.Seat seat = t.seat(i);
            if (seat != null && !seat.bot)
            {
                sum += seat.stack;
                players++;
            }
        }
        // Integer sum divided in floating point and rounded. For example, stacks 10,001 and 10,000
        // average to 10,001, since 10,000.5 rounds up.
        return players == 0 ? 0L : Math.round((double) sum / players);
    }

    /** A bot stake within {@link Stakes#LOW}'s limits. */
    static long botStake(long reference, java.util.Random random)
    {
        return botStake(reference, Stakes.LOW, random);
    }

    /**
     * The reference stake moved up or down by at most {@link #BOT_STAKE_SPREAD},
     * clamped to the level's buy-in range; the level's minimum without a reference.
     */
    static long botStake(long reference, Stakes stakes, java.util.Random random)
    {
        if (reference <= 0L)
        {
            return stakes.min;
        }
        // The factor is uniform between 0.9 and 1.1. For a reference of 50,000 at LOW, the stake
        // lands between 45,000 and 55,000, then is clamped to 10,000 to 100,000.
        double factor = 1.0 + ((random.nextDouble() * 2.0) - 1.0) * BOT_STAKE_SPREAD;
        long stake = Math.round(reference * factor);
        return Math.max(stakes.min, Math.min(stakes.max, stake));
    }

    /** A name not used at this table, or any name when all are taken. */
    static String pickBotName(PokerTable t)
    {
        java.util.Set<String> used = new java.util.HashSet<>();
        for (int i = 0; i < PokerTable.SEATS; i++)
        {
            if (t.seat(i) != null) used.add(t.seat(i).name);
        }
        java.util.List<String> spare = new java.util.ArrayList<>();
        for (String candidate : BOT_NAMES)
        {
            if (!used.contains(candidate)) spare.add(candidate);
        }
        // Once every name is in use, a duplicate is drawn rather than failing.
        return spare.isEmpty() ? BOT_NAMES[RANDOM.nextInt(BOT_NAMES.length)] : spare.get(RANDOM.nextInt(spare.size()));
    }

    /** A face no bot at this table wears, or any face when all are taken. */
    static int pickBotFace(PokerTable t)
    {
        java.util.Set<Integer> taken = new java.util.HashSet<>();
        for (int i = 0; i < PokerTable.SEATS; i++)
        {
            PokerTable.Seat st = t.seat(i);
            // Only bots' faces count as taken, because human seats' faces are not set here.
            if (st != null && st.bot) taken.add(st.face);
        }
        java.util.List<Integer> free = new java.util.ArrayList<>();
        for (int i = 0; i < FACE_COUNT; i++)
        {
            if (!taken.contains(i)) free.add(i);
        }
        // With all 25 faces worn, a duplicate face is drawn.
        return free.isEmpty() ? RANDOM.nextInt(FACE_COUNT) : free.get(RANDOM.nextInt(free.size()));
    }

    /**
     * Remove a bot from the table, requested by its host.
     */
    public static TransactionResult removeBot(ServerPlayer player, Stakes stakes, int seat)
    {
        if (!isHost(player, stakes))
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        PokerTable t = table(stakes);
        if (!t.isBot(seat))
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        // The table may refuse to let the seat go right now.
        return t.stand(seat) >= 0L ? TransactionResult.SUCCESS : TransactionResult.RATE_LIMITED;
    }

    // -------------------------------------------------------------------
    // Hand — the host deals, the seat acts
    // -------------------------------------------------------------------

    /** Start a hand; only the host, seated at the table, may deal. */
    public static TransactionResult deal(ServerPlayer player, Stakes stakes)
    {
        if (!isHost(player, stakes))
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        PokerTable t = table(stakes);
        // Only a host who is still seated may deal. A host who is only waiting in the queue is
        // refused.
        if (t.seatOf(player.m_20148_()) < 0)
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        if (t.running())
        {
            return TransactionResult.RATE_LIMITED;
        }
        // Waiting players take their seats before the hand starts.
        t.seatWaiting();
        return t.startHand() ? TransactionResult.SUCCESS : TransactionResult.INVALID_AMOUNT;
    }

    /**
     * Submit an action for the player's seat, at whichever table they actually sit.
     * Returns {@link TransactionResult#RATE_LIMITED RATE_LIMITED} when the seat may
     * not act now and {@code INVALID_AMOUNT} when the table rejects the action.
     */
    public static TransactionResult act(ServerPlayer player, Stakes stakes, PokerTable.Act action, long target)
    {
        // The table the player sits at overrides the one asked for, as in leave.
        Stakes at = stakesOf(player.m_20148_());
        if (at == null)
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        stakes = at;
        PokerTable t = table(stakes);
        int seat = t.seatOf(player.m_20148_());
        if (seat < 0)
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        if (!t.mayAct(seat))
        {
            return TransactionResult.RATE_LIMITED;
        }
        if (!t.act(seat, action, target))
        {
            return TransactionResult.INVALID_AMOUNT;
        }
        // The table is moved on right after an accepted action, the same order the tick path
        // keeps.
        t.advance();
        // The next seat to act starts with a fresh bot clock and grace period.
        room(stakes).actAt = 0L;
        room(stakes).frist = null;
        return TransactionResult.SUCCESS;
    }

    // -------------------------------------------------------------------
    // Clock
    // -------------------------------------------------------------------

    /**
     * Advance every standing table by one tick.
     *
     * @return {@code true} if any table's state changed
     */
    public static boolean tick(MinecraftServer server)
    {
        boolean changed = false;
        for (Stakes stakes : Stakes.values())
        {
            if (stakes.fest())
            {
                changed |= tick(server, stakes);
            }
        }
        return changed;
    }

    /**
     * Folds the human on {@code seat} once they are offline, or once their
     * {@link #BEDENKZEIT} has run out.
     *
     * @return whether the table changed
     */
    private static boolean wartetZuLange(MinecraftServer server, Room r, PokerTable t,
                                         int seat, PokerTable.Seat s, long now)
    {
        // The player counts as gone when they are not in the server's player list. In that case
        // the fold happens at once, without waiting for any deadline.
        boolean weg = s.player == null || server.m_6846_().m_11259_(s.player) == null;
        if (!weg)
        {
            // A new seat to act starts its own grace period.
            if (r.frist == null || r.frist[0] != seat)
            {
                // frist records the seat as well as its deadline. A stale deadline from another
                // seat is therefore never applied to this one, and the grace period starts on the
                // first tick this seat is seen to act.
                r.frist = new long[]{seat, now + BEDENKZEIT};
                return false;
            }
            if (now < r.frist[1])
            {
                return false;
            }
        }
        // The grace period is cleared before the fold is tried, so a rejected fold starts a fresh
        // period on the next tick rather than retrying every tick.
        r.frist = null;
        if (!t.act(seat, PokerTable.Act.FOLD, 0L))
        {
            // A rejected fold leaves the table as it is and reports no change.
            com.evtano.EvtaNo.LOGGER.error("VegasCraft: auto-fold rejected for seat {} at the {} table", seat, stakesOf(t));
            return false;
        }
        t.advance();
        r.actAt = 0L;
        // The player is looked up again here because they may be offline. Only a present player
        // gets the chat message.
        ServerPlayer p = s.player == null ? null : server.m_6846_().m_11259_(s.player);
        if (p != null)
        {
            p.m_213846_(net.minecraft.network.chat.Component.m_237113_(weg
                    ? "You were away - your hand was folded."
                    : "Time up - your hand was folded.").m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
        com.evtano.EvtaNo.LOGGER.info("VegasCraft: folded seat {} automatically ({})", seat, weg ? "player gone" : "time up");
        return true;
    }

    /** Which level this table belongs to, for logging. */
    private static Stakes stakesOf(PokerTable t)
    {
        for (java.util.Map.Entry<Stakes, Room> e : ROOMS.entrySet())
        {
            if (e.getValue().table == t)
            {
                return e.getKey();
            }
        }
        return Stakes.LOW;
    }

    /** One table's clock by one tick — see {@link #tick(MinecraftServer)}. */
    private static boolean tick(MinecraftServer server, Stakes stakes)
    {
        Room r = room(stakes);
        PokerTable t = table(stakes);
        long now = server.m_129783_().m_46467_();

        // Between hands only queued players are seated. Nothing starts a hand from here; a hand
        // starts only through deal.
        if (!t.running())
        {
            // Between hands, seat whoever is waiting.
            if (t.occupied() == 0)
            {
                return false;
            }
            // Reports a change only when at least one waiting player actually sat down.
            return t.seatWaiting() > 0;
        }

        int seat = t.toAct();
        if (seat < 0)
        {
            // No seat is due to act, so the table is moved on, for example to the next street or
            // the showdown. Its answer is reported as the change.
            return t.advance();
        }
        PokerTable.Seat s = t.seat(seat);
        if (s == null)
        {
            return false;
        }

        if (!s.bot)
        {
            return wartetZuLange(server, r, t, seat, s, now);
        }
        // A bot is to act, so any grace period left from a human seat is dropped. When the next
        // human comes up, their full BEDENKZEIT starts over.
        r.frist = null;

        // Schedule the bot's move and start its range calculation in the background.
        if (r.actAt == 0L)
        {
            // Schedules the bot's move in game ticks: the think time is divided by 50 on the
            // premise of 50 ms per tick, e.g. 1500 ms gives 30 ticks. The floor of 1 keeps actAt
            // above 0, because 0 means no decision pending and would restart the schedule on every
            // tick.
            r.actAt = now + Math.max(1L, PokerBot.thinkMillis(RANDOM) / 50L);
            // The background range job is started once per decision, at the same moment the move
            // is scheduled, so it has until actAt to finish. The level's ordinal keeps the low and
            // high tables' results apart.
            RangeAsync.starte(t, seat, RANDOM.nextLong(), stakes.ordinal());
            return false;
        }
        if (now < r.actAt)
        {
            return false;
        }
        // Clearing the clock before deciding means the next seat to act, or a fresh decision at
        // this seat, schedules anew on the following tick.
        r.actAt = 0L;

        PokerBot.Move move;
        // Hand the background result to the bot for this one decision.
        PokerBot.vorberechnet = RangeAsync.fertig(seat, stakes.ordinal());
        try
        {
            move = PokerBot.decide(t, seat, RANDOM);
        }
        catch (RuntimeException failure)
        {
            // A failing bot folds rather than stall the table.
            com.evtano.EvtaNo.LOGGER.error("VegasCraft: bot decision failed at seat {}", seat, failure);
            move = new PokerBot.Move(PokerTable.Act.FOLD, 0L);
        }
        finally
        {
            PokerBot.vorberechnet = null;
        }
        if (!t.act(seat, move.act(), move.target()))
        {
            // An illegal bot move becomes a fold.
            com.evtano.EvtaNo.LOGGER.error("VegasCraft: poker bot on seat {} made an illegal move {} {}; folding instead.",
                    seat, move.act(), move.target());
            // The fallback fold's result is not checked. The table is advanced either way, so a
            // hand never waits on a bot.
            t.act(seat, PokerTable.Act.FOLD, 0L);
        }
        t.advance();
        return true;
    }
}
