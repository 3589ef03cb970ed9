package com.evtano.economy;

import com.evtano.EvtaNo;
import com.evtano.blackjack.BlackjackHand;
import com.evtano.blackjack.BlackjackTable;
import com.evtano.shop.PrismaShopManager;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one live blackjack table, ticked by the server.
 *
 * <ul>
 *   <li>a seat pays its bet up front, and a chip can be taken back while betting is open
 *   <li>every wait is a timer, so an idle seat cannot stall the table: a seat whose turn runs out
 *       stands
 *   <li>a seat that leaves takes only its PENDING bet away - chips already riding a live hand stay
 *       in play
 *   <li>closing the table returns every pending bet to its owner
 * </ul>
 */
public final class BlackjackManager {

  private BlackjackManager() {}

  /** Smallest bet. */
  public static final long MIN_BET = 1_000L;
  /** Largest total bet a seat can lay in one round. */
  public static final long MAX_BET = 25_000_000L;

  /** How long the bet window stays open (15s). */
  public static final int BETTING_TICKS = 300;
  /** How long a seat has for its turn before it stands automatically (20s). */
  public static final int TURN_TICKS = 400;

  /** How long the finished hand stays on the table before the next one (3s). */
  public static final int SETTLED_TICKS = 60;

  /** The chip sizes a seat can bet. */
  public static final long[] CHIPS = {
    1_000L, 5_000L, 10_000L, 25_000L, 50_000L, 100_000L, 500_000L, 1_000_000L, 5_000_000L
  };

  /** Shared RNG for the table. */
  private static final Random RANDOM = new SecureRandom();

  /** The single table, created on first use. */
  private static BlackjackTable table;
  /** Ticks remaining in the current wait; 0 = no wait running. */
  private static int timer;
  /** Whether the current round has been paid out, so payout runs once. */
  private static boolean paid;

  /** The table, created on first use. */
  public static BlackjackTable table() {
    // The table is made lazily and recreated after closeTable() sets the field to null.
    if (table == null) table = new BlackjackTable(RANDOM);
    return table;
  }

  /** Ticks left in the current wait. */
  public static int timer() {
    return timer;
  }

  /**
   * The full length of the CURRENT wait, which depends on the phase, so a display can tell how much
   * of it is left.
   */
  public static int timerSpan() {
    BlackjackTable b = table();
    return switch (b.phase()) {
      case BETTING -> BETTING_TICKS;
      case INSURANCE -> BETTING_TICKS / 2;
      case PLAYER_TURNS -> TURN_TICKS;
      case SETTLED -> SETTLED_TICKS;
      // Every other phase gets a span of at least 1, so a display that divides timer by span
      // never divides by zero.
      default -> Math.max(1, timer);
    };
  }

  /** Sit down at a free seat. */
  public static TransactionResult join(ServerPlayer player, int seat) {
    if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) {
      return TransactionResult.PRISMA_SHOP_CLOSED;
    }
    if (!RateLimiter.tryConsume(player.m_20148_())) {
      return TransactionResult.RATE_LIMITED;
    }
    BlackjackTable b = table();
    UUID id = player.m_20148_();
    if (b.seatOf(id) >= 0) return TransactionResult.ALREADY_BOUGHT;

    // Seats are numbered 0 to 6 here. Log messages show them as 1 to 7.
    if (seat < 0 || seat >= BlackjackTable.SEATS) return TransactionResult.INVALID_AMOUNT;
    if (b.seat(seat) != null) return TransactionResult.ALREADY_BOUGHT;
    if (!b.sit(seat, id, player.m_36316_().getName())) {
      return TransactionResult.INVALID_AMOUNT;
    }
    EvtaNo.LOGGER.info(
        "VegasCraft: {} sat down at blackjack seat {}", player.m_36316_().getName(), seat + 1);
    return TransactionResult.SUCCESS;
  }

  /** The seat gets up: the pending bet walks back unless it rides a live hand. */
  public static TransactionResult leave(ServerPlayer player) {
    BlackjackTable b = table();
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0) return TransactionResult.INVALID_AMOUNT;
    // A seat that gets up mid-hand does not take its bet home; the bet is already in play.
    BlackjackTable.Seat wasIn = b.seat(seat);
    // This is read before stand() because stand() empties the seat. Checked afterwards, inRound()
    // could no longer show that the chips were riding a live hand.
    boolean midHand = wasIn != null && wasIn.inRound() && b.phase() != BlackjackTable.Phase.SETTLED;
    long back = b.stand(seat);
    // Standing up the last seat to act can finish the round; it is paid at once.
    settleIfDone(player.f_8924_);
    // A pending bet goes back to the wallet. A bet riding a hand that has not settled stays on the
    // table and is only logged.
    if (back > 0 && !midHand) {
      ShopSavedData data = ShopSavedData.get(player.f_8924_);
      data.setBalance(player.m_20148_(), data.getBalance(player.m_20148_()) + back);
    } else if (back > 0) {
      // It rides the live hand. Logged so coins that stayed on the table can be traced.
      EvtaNo.LOGGER.info(
          "VegasCraft: {} left blackjack mid-hand; {} coins stay in play",
          player.m_36316_().getName(),
          back);
    }
    return TransactionResult.SUCCESS;
  }

  /** Lay a chip of one of the table's STANDARD sizes (see {@link #CHIPS}). */
  public static TransactionResult bet(ServerPlayer player, long chip) {
    if (!PrismaShopManager.isOpenFor(player.f_8924_, player.m_20148_())) {
      return TransactionResult.PRISMA_SHOP_CLOSED;
    }
    if (!RateLimiter.tryConsume(player.m_20148_())) return TransactionResult.RATE_LIMITED;
    BlackjackTable b = table();
    if (b.phase() != BlackjackTable.Phase.BETTING) return TransactionResult.INVALID_AMOUNT;
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0) return TransactionResult.INVALID_AMOUNT;
    boolean standard = false;
    for (long c : CHIPS) if (c == chip) standard = true;
    if (!standard) return TransactionResult.INVALID_AMOUNT;
    BlackjackTable.Seat s = b.seat(seat);
    // The cap applies to the running total, not to the chip. For example, 24,000,000 pending plus
    // a 5,000,000 chip is rejected, while a 1,000,000 chip still fits.
    long newBet = s.pendingBet + chip;
    if (newBet > MAX_BET) return TransactionResult.BALANCE_LIMIT;

    ShopSavedData data = ShopSavedData.get(player.f_8924_);
    long balance = data.getBalance(player.m_20148_());
    // The chip is taken from the wallet before it goes onto the felt, so every pending bet has
    // already been paid for.
    if (balance < chip) return TransactionResult.NOT_ENOUGH_MONEY;
    data.setBalance(player.m_20148_(), balance - chip);
    b.pushChip(seat, chip);

    // The first chip of a round opens the betting window. Later chips leave the running clock
    // alone, so betting more never extends the wait.
    if (timer <= 0) timer = BETTING_TICKS;
    return TransactionResult.SUCCESS;
  }

  /**
   * Marks the seat ready. Once every seat with a bet is ready, the deal starts without waiting out
   * the clock. During the settled pause, checking in cuts the pause short.
   */
  public static TransactionResult ready(ServerPlayer player) {
    BlackjackTable b = table();
    if (b.phase() == BlackjackTable.Phase.SETTLED) {
      // The hand is already finished and paid - checking in here ends the pause on the next tick
      if (b.seatOf(player.m_20148_()) < 0) return TransactionResult.INVALID_AMOUNT;
      // Setting the timer to 1 means the next SETTLED tick counts down to 0 and calls nextRound().
      // The pause ends one tick later, not at once.
      timer = 1;
      return TransactionResult.SUCCESS;
    }
    if (b.phase() != BlackjackTable.Phase.BETTING) return TransactionResult.INVALID_AMOUNT;
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0) return TransactionResult.INVALID_AMOUNT;
    BlackjackTable.Seat s = b.seat(seat);
    // A seat with no chips down cannot mark itself ready. Otherwise it could start a deal it has
    // no stake in.
    if (s == null || s.pendingBet <= 0) return TransactionResult.NOT_ENOUGH_MONEY;
    if (b.markReady(seat)) {
      // Setting the timer to 1 means the next BETTING tick counts down to 0 and runs startRound(),
      // so the deal begins on the following tick.
      timer = 1;
      EvtaNo.LOGGER.info(
          "VegasCraft: every blackjack seat with a bet is ready - dealing now instead of waiting"
              + " out the clock");
    }
    return TransactionResult.SUCCESS;
  }

  /**
   * Take the last chip back off the felt. ONLY in the betting phase and only off your OWN seat -
   * chips already riding a live hand stay until the hand ends.
   */
  public static TransactionResult undoChip(ServerPlayer player) {
    BlackjackTable b = table();
    if (b.phase() != BlackjackTable.Phase.BETTING) return TransactionResult.INVALID_AMOUNT;
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0) return TransactionResult.INVALID_AMOUNT;
    long back = b.popChip(seat);
    if (back <= 0) return TransactionResult.INVALID_AMOUNT;
    ShopSavedData data = ShopSavedData.get(player.f_8924_);
    data.setBalance(player.m_20148_(), data.getBalance(player.m_20148_()) + back);
    return TransactionResult.SUCCESS;
  }

  /** Bet what you bet LAST round in one press. */
  public static TransactionResult repeatBet(ServerPlayer player) {
    BlackjackTable b = table();
    if (b.phase() != BlackjackTable.Phase.BETTING) return TransactionResult.INVALID_AMOUNT;
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0) return TransactionResult.INVALID_AMOUNT;
    BlackjackTable.Seat s = b.seat(seat);
    if (s == null || s.lastRoundBet <= 0) return TransactionResult.INVALID_AMOUNT;
    // Repeating only works on an empty seat, so the repeated bet is never stacked on top of chips
    // laid this round.
    if (s.pendingBet > 0) return TransactionResult.ALREADY_BOUGHT; // already bet this round
    long wanted = s.lastRoundBet;
    if (wanted > MAX_BET) return TransactionResult.BALANCE_LIMIT;
    ShopSavedData data = ShopSavedData.get(player.f_8924_);
    long balance = data.getBalance(player.m_20148_());
    if (balance < wanted) return TransactionResult.NOT_ENOUGH_MONEY;
    data.setBalance(player.m_20148_(), balance - wanted);
    b.pushChip(seat, wanted);
    if (timer <= 0) timer = BETTING_TICKS;
    return TransactionResult.SUCCESS;
  }

  /** Take the whole pending bet back, only while betting is open. */
  public static TransactionResult clearBet(ServerPlayer player) {
    BlackjackTable b = table();
    if (b.phase() != BlackjackTable.Phase.BETTING) return TransactionResult.INVALID_AMOUNT;
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0) return TransactionResult.INVALID_AMOUNT;
    long back = b.clearBet(seat);
    if (back <= 0) return TransactionResult.INVALID_AMOUNT;
    ShopSavedData data = ShopSavedData.get(player.f_8924_);
    data.setBalance(player.m_20148_(), data.getBalance(player.m_20148_()) + back);
    return TransactionResult.SUCCESS;
  }

  /** Take insurance worth half the first hand's bet. */
  public static TransactionResult insure(ServerPlayer player) {
    BlackjackTable b = table();
    if (b.phase() != BlackjackTable.Phase.INSURANCE) return TransactionResult.INVALID_AMOUNT;
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0 || b.seat(seat) == null || !b.seat(seat).inRound()) {
      return TransactionResult.INVALID_AMOUNT;
    }
    // Insurance is half the first hand's bet, rounded down by integer division. A 1,001 bet gives
    // 500, and a 1,000 bet gives 500.
    long wanted = b.seat(seat).hands.get(0).bet / 2;
    ShopSavedData data = ShopSavedData.get(player.f_8924_);
    long balance = data.getBalance(player.m_20148_());
    if (balance < wanted) return TransactionResult.NOT_ENOUGH_MONEY;
    long taken = b.takeInsurance(seat, wanted);
    if (taken <= 0) return TransactionResult.INVALID_AMOUNT;
    // The wallet is charged what the table actually accepted (taken). That can differ from the
    // amount checked above.
    data.setBalance(player.m_20148_(), balance - taken);
    return TransactionResult.SUCCESS;
  }

  /** Play your hand. Doubling/splitting charge another bet. */
  public static TransactionResult act(ServerPlayer player, BlackjackTable.Action action) {
    if (!RateLimiter.tryConsume(player.m_20148_())) return TransactionResult.RATE_LIMITED;
    BlackjackTable b = table();
    int seat = b.seatOf(player.m_20148_());
    if (seat < 0 || seat != b.turnSeat()) return TransactionResult.INVALID_AMOUNT;
    if (!b.canAct(seat, action)) return TransactionResult.INVALID_AMOUNT;

    ShopSavedData data = ShopSavedData.get(player.f_8924_);
    long balance = data.getBalance(player.m_20148_());
    if (action == BlackjackTable.Action.DOUBLE || action == BlackjackTable.Action.SPLIT) {
      // The wallet has to cover another bet the size of the active hand's.
      BlackjackHand hand = b.activeHand();
      if (hand == null) return TransactionResult.INVALID_AMOUNT;
      // The balance is checked before act() because the table may deal the extra card or split as
      // soon as it is called.
      if (balance < hand.bet) return TransactionResult.NOT_ENOUGH_MONEY;
    }
    long extra = b.act(seat, action);
    if (extra < 0) return TransactionResult.INVALID_AMOUNT;
    // The charge is made against the balance read before the action. Nothing else touches this
    // player's balance between the read and this write.
    if (extra > 0) data.setBalance(player.m_20148_(), balance - extra);
    // A fresh wait for whoever is up next (or to settle)
    timer = TURN_TICKS;
    return TransactionResult.SUCCESS;
  }

  /**
   * Advances the table by one tick. Returns true when the table's state or clock changed.
   *
   * @param server the running server, for resolving payouts
   */
  public static boolean tick(MinecraftServer server) {
    BlackjackTable b = table();
    // With nobody seated, any round in progress is dropped and the clock stops. The table then
    // sits idle in BETTING until someone bets.
    if (b.occupied() == 0) {
      boolean changed = false;
      // Nobody is seated: drop any round in progress and stop the clock
      if (b.phase() != BlackjackTable.Phase.BETTING) {
        b.abandon();
        changed = true;
      }
      if (timer != 0) {
        timer = 0;
        changed = true;
      }
      return changed;
    }

    switch (b.phase()) {
      case BETTING -> {
        // No bet has been laid yet, so the clock is not running. Returning false reports that
        // nothing changed.
        if (timer <= 0) return false;
        timer--;
        if (timer <= 0) {
          if (b.startRound()) {
            // The paid flag is cleared only when a new round really starts, so payout() can credit
            // each round once.
            paid = false;
            // The insurance window is half the betting window, 150 ticks (7.5s). Without insurance
            // the first seat gets a full turn.
            timer =
                b.phase() == BlackjackTable.Phase.INSURANCE ? BETTING_TICKS / 2 : TURN_TICKS;
            // A deal that settles at once (only naturals at the table) is paid here.
            settleIfDone(server);
            return true;
          }
          // Nobody had a bet down, so the clock stops until the next chip restarts it.
          timer = 0;
          return true; // nobody bet
        }
        return true;
      }
      case INSURANCE -> {
        timer--;
        if (timer <= 0) {
          b.closeInsurance();
          // Closing insurance can end the round at once, for example on a dealer blackjack. In
          // that case the pause starts and the round is paid right here.
          timer = b.phase() == BlackjackTable.Phase.SETTLED ? SETTLED_TICKS : TURN_TICKS;
          if (b.phase() == BlackjackTable.Phase.SETTLED) payout(server);
        }
        return true;
      }
      case PLAYER_TURNS -> {
        // The seat whose turn it is has no active hand: stand it so the table keeps moving
        if (b.turnSeat() >= 0 && b.activeHand() == null) {
          EvtaNo.LOGGER.warn(
              "VegasCraft: blackjack seat {} is gone mid-hand - skipping it so the table keeps"
                  + " running",
              b.turnSeat() + 1);
          b.act(b.turnSeat(), BlackjackTable.Action.STAND);
          if (!settleIfDone(server)) timer = TURN_TICKS;
          return true;
        }
        // The decrement happens first: the seat stands on the tick the count reaches 0.
        if (--timer > 0) return true;
        int seat = b.turnSeat();
        if (seat >= 0) {
          b.act(seat, BlackjackTable.Action.STAND);
          EvtaNo.LOGGER.info("VegasCraft: blackjack seat {} timed out and stands", seat + 1);
        }
        // Standing the last seat can finish the round, and the phase is read again after that.
        timer = b.phase() == BlackjackTable.Phase.SETTLED ? SETTLED_TICKS : TURN_TICKS;
        if (b.phase() == BlackjackTable.Phase.SETTLED) payout(server);
        return true;
      }
      case SETTLED -> {
        // When the pause ends, the next round opens with the clock stopped. It starts again on the
        // first bet.
        if (--timer <= 0) {
          b.nextRound();
          timer = 0;
          return true;
        }
        return true;
      }
      default -> {
        return false;
      }
    }
  }

  /**
   * Pays out a round that has just settled and not been paid yet, and starts the settled pause.
   * Returns true exactly when THIS call settled the round.
   */
  public static boolean settleIfDone(MinecraftServer server) {
    BlackjackTable b = table();
    if (b.phase() == BlackjackTable.Phase.SETTLED && !paid) {
      payout(server);
      timer = SETTLED_TICKS;
      return true;
    }
    return false;
  }

  /** Credit every seat that played, once per settled round. Never a charge against anyone. */
  private static void payout(MinecraftServer server) {
    // Both tick() and settleIfDone() can reach this for the same round. The flag makes the second
    // call do nothing.
    if (paid) return;
    paid = true;
    BlackjackTable b = table();
    ShopSavedData data = ShopSavedData.get(server);
    long staked = 0;
    long paidOut = 0;
    for (int s = 0; s < BlackjackTable.SEATS; s++) {
      BlackjackTable.Seat seat = b.seat(s);
      if (seat == null || !seat.inRound()) continue;
      // The staked figure includes insurance, so the house total is all that was laid minus all
      // that was returned.
      staked += seat.totalBet() + seat.insurance;
      long returned = seat.totalPayout();
      paidOut += returned;
      // A losing seat gets nothing credited. No balance is ever reduced here.
      if (returned > 0) {
        data.setBalance(seat.player, data.getBalance(seat.player) + returned);
      }
      EvtaNo.LOGGER.info(
          "VegasCraft: blackjack seat {} ({}) staked {} and got back {}",
          s + 1,
          seat.name,
          seat.totalBet() + seat.insurance,
          returned);
    }
    EvtaNo.LOGGER.info(
        "VegasCraft: blackjack round {} settled - {} staked, {} paid out, {} to the house",
        b.roundsPlayed(),
        staked,
        paidOut,
        staked - paidOut);
  }

  /** Returns every PENDING bet to its owner and drops the table. */
  public static void closeTable(MinecraftServer server) {
    if (table == null) return;
    ShopSavedData data = ShopSavedData.get(server);
    for (int i = 0; i < BlackjackTable.SEATS; i++) {
      BlackjackTable.Seat s = table.seat(i);
      if (s == null) continue;
      // Only pending bets are refunded. Chips already dealt into a hand are not returned here.
      long back = s.pendingBet;
      if (back > 0) {
        data.setBalance(s.player, data.getBalance(s.player) + back);
        EvtaNo.LOGGER.info(
            "VegasCraft: blackjack closing, {} coins returned to {}", back, s.name);
      }
    }
    // The next table() call builds a fresh table. The timer and paid flag are reset so the new
    // table starts with no wait running and unpaid.
    table = null;
    timer = 0;
    paid = false;
  }
}
