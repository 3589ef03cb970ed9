/*
 * Declares the mod's sound events through one deferred register under the evtano namespace, and
 * groups some of them into lists that callers can pick from. Static initialisers run in source
 * order when the class is first loaded, so each field queues its entry on SOUNDS as it is built.
 * The entries only become real sound events once register(bus) has attached SOUNDS to the mod bus
 * and the registry event fires. The lists hold RegistryObject handles rather than sound events, so
 * they can be built at class load before registration happens.
 */
package com.evtano;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events used by the shop.
 */
public final class ModSounds {

    /**
     * This must stay the first static field. Static initialisers run in textual order, and every
     * later field calls SOUNDS.register, which would throw a NullPointerException while SOUNDS is
     * still null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, EvtaNo.MODID);

    /**
     * Each registered name also serves as the path of the sound id, via EvtaNo.id. The
     * "high_stakes_entry" entry resolves to evtano:high_stakes_entry.
     */
    public static final RegistryObject<SoundEvent> HIGH_STAKES_ENTRY =
            SOUNDS.register("high_stakes_entry", () -> SoundEvent.m_262824_(EvtaNo.id("high_stakes_entry")));

    public static final RegistryObject<SoundEvent> POLICE_SIREN =
            SOUNDS.register("police_siren", () -> SoundEvent.m_262824_(EvtaNo.id("police_siren")));

    public static final RegistryObject<SoundEvent> BLACKJACK_AMBIENCE =
            SOUNDS.register("blackjack_ambience", () -> SoundEvent.m_262824_(EvtaNo.id("blackjack_ambience")));

    public static final RegistryObject<SoundEvent> POKER_RAISE =
            SOUNDS.register("poker_raise", () -> SoundEvent.m_262824_(EvtaNo.id("poker_raise")));

    public static final RegistryObject<SoundEvent> COIN =
            SOUNDS.register("coin", () -> SoundEvent.m_262824_(EvtaNo.id("coin")));

    // -- Nightshop ----------------------------------------------------------
    public static final RegistryObject<SoundEvent> NIGHTSHOP_BUY =
            SOUNDS.register("nightshop_buy", () -> SoundEvent.m_262824_(EvtaNo.id("nightshop_buy")));
    public static final RegistryObject<SoundEvent> NIGHTSHOP_MUSIC =
            SOUNDS.register("nightshop_music", () -> SoundEvent.m_262824_(EvtaNo.id("nightshop_music")));
    public static final RegistryObject<SoundEvent> PRISMA_APPEAR =
            SOUNDS.register("prisma_appear", () -> SoundEvent.m_262824_(EvtaNo.id("prisma_appear")));

    /** Kauf-Sounds buy1, buy2, buy4 und buy5. */
    public static final List<RegistryObject<SoundEvent>> BUY = List.of(
            registerBuy(1), registerBuy(2), registerBuy(4), registerBuy(5));

    /**
     * Builds the name from the index, so registerBuy(4) registers buy4 as evtano:buy4. Which
     * numbers exist depends only on the calls that build BUY.
     */
    private static RegistryObject<SoundEvent> registerBuy(int index) {
        String name = "buy" + index;
        // The supplier captures the effectively final local name. DeferredRegister calls it later,
        // during the registry event, not at this point.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(EvtaNo.id(name)));
    }

    // -- Musik ----------------------------------------------------------------
    public static final RegistryObject<SoundEvent> DISCOUNTSHOP_MUSIC =
            SOUNDS.register("discountshop_music", () -> SoundEvent.m_262824_(EvtaNo.id("discountshop_music")));
    /**
     * This is also the first element of CASINO_MUSIC, so it must be declared above that list.
     * List.of rejects null elements, so any track referenced there has to be initialised earlier
     * in the file.
     */
    public static final RegistryObject<SoundEvent> PRISMASHOP_MUSIC =
            SOUNDS.register("prismashop_music", () -> SoundEvent.m_262824_(EvtaNo.id("prismashop_music")));

    // -- Nightstore: Waffenkiste-Gewinn-Sound ---------------------------------
    public static final RegistryObject<SoundEvent> NIGHTSHOP_WEAPON_WIN =
            SOUNDS.register("nightshop_weapon_win", () -> SoundEvent.m_262824_(EvtaNo.id("nightshop_weapon_win")));

    /** Helfer um ein neues Musik-Stück in einer Zeile anzuhängen. */
    private static RegistryObject<SoundEvent> registerMusic(String name) {
        // Takes the full name, so the field name and the string are kept in step by hand. Nothing
        // here checks that CASINO_BLUE_MOON really points at casino_blue_moon.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(EvtaNo.id(name)));
    }

    // -- Casino-Musik (10 Tracks) ---------------------------------------------
    public static final RegistryObject<SoundEvent> CASINO_BLACK_AND_WHITE     = registerMusic("casino_black_and_white");
    public static final RegistryObject<SoundEvent> CASINO_BLUESESQUE          = registerMusic("casino_bluesesque");
    public static final RegistryObject<SoundEvent> CASINO_CONFIDENTIALLY_YOURS= registerMusic("casino_confidentially_yours");
    public static final RegistryObject<SoundEvent> CASINO_BLUE_MOON           = registerMusic("casino_blue_moon");
    public static final RegistryObject<SoundEvent> CASINO_NIGHT_WINDOW        = registerMusic("casino_night_window");
    public static final RegistryObject<SoundEvent> CASINO_SAXAHOLIC           = registerMusic("casino_saxaholic");
    public static final RegistryObject<SoundEvent> CASINO_BIG_BUST            = registerMusic("casino_big_bust");
    public static final RegistryObject<SoundEvent> CASINO_PRIVATE_INVESTIGATOR= registerMusic("casino_private_investigator");
    public static final RegistryObject<SoundEvent> CASINO_NIGHT_TRAIN         = registerMusic("casino_night_train");
    public static final RegistryObject<SoundEvent> CASINO_SOMETHING_I_NEVER_SAID = registerMusic("casino_something_i_never_said");

    /** Race-Musik, nicht Teil des Casino-Track-Pools. */
    public static final RegistryObject<SoundEvent> RACE_MUSIC =
            registerMusic("race_music");

    /** Pool aller Casino-Tracks (Prisma-Musik + 10 Casino-Stücke). */
    public static final List<RegistryObject<SoundEvent>> CASINO_MUSIC = List.of(
            PRISMASHOP_MUSIC,
            CASINO_BLACK_AND_WHITE, CASINO_BLUESESQUE, CASINO_CONFIDENTIALLY_YOURS,
            CASINO_BLUE_MOON, CASINO_NIGHT_WINDOW, CASINO_SAXAHOLIC, CASINO_BIG_BUST,
            CASINO_PRIVATE_INVESTIGATOR, CASINO_NIGHT_TRAIN, CASINO_SOMETHING_I_NEVER_SAID
    );

    // -- Glücksrad (LuckyWheel) -----------------------------------------------
    public static final RegistryObject<SoundEvent> LUCKYWHEEL_SPIN =
            SOUNDS.register("luckywheel_spin", () -> SoundEvent.m_262824_(EvtaNo.id("luckywheel_spin")));

    // -- Poker / Dealer ---------------------------------------------------------
    // Helfer um eine weitere Voice-/Dealer-Zeile in einer Zeile anzuhängen.
    private static RegistryObject<SoundEvent> registerPoker(String name) {
        // Adds no prefix of its own, so registerPoker("poker_all_in") yields evtano:poker_all_in.
        // Any naming convention lives only in the strings passed in.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(EvtaNo.id(name)));
    }

    public static final RegistryObject<SoundEvent> POKER_NEW_PLAYER =
            registerPoker("poker_new_player");
    public static final RegistryObject<SoundEvent> POKER_PLAYER_LEFT =
            registerPoker("poker_player_left");
    public static final RegistryObject<SoundEvent> POKER_ALL_IN =
            registerPoker("poker_all_in");
    public static final RegistryObject<SoundEvent> POKER_CHEATING =
            registerPoker("poker_cheating");

    public static final RegistryObject<SoundEvent> POKER_BUST =
            registerPoker("poker_bust");

    public static final RegistryObject<SoundEvent> POKER_LOSE =
            registerPoker("poker_lose");

    /** Winner-Voice 1. */
    public static final RegistryObject<SoundEvent> POKER_WIN =
            registerPoker("poker_win");

    /** Winner-Voice 2 — alternative Gewinner-Voice zu {@link #POKER_WIN}. */
    public static final RegistryObject<SoundEvent> POKER_WIN1 =
            registerPoker("poker_win1");

    public static final RegistryObject<SoundEvent> POKER_CHECK =
            registerPoker("poker_check");

    /** Karten-Geräusche, drei Varianten. */
    public static final RegistryObject<SoundEvent> POKER_CARD1 =
            registerPoker("poker_card1");
    public static final RegistryObject<SoundEvent> POKER_CARD2 =
            registerPoker("poker_card2");
    public static final RegistryObject<SoundEvent> POKER_CARD3 =
            registerPoker("poker_card3");

    public static final RegistryObject<SoundEvent> POKER_DEALING =
            registerPoker("poker_dealing");

    // -- Turnier-System ---------------------------------------------------------
    public static final RegistryObject<SoundEvent> TOURNAMENT_PRO =
            registerPoker("tournament_pro");
    /**
     * The tournament entries use registerPoker only for grouping. Their ids are plain
     * evtano:tournament_* names.
     */
    public static final RegistryObject<SoundEvent> TOURNAMENT_EPIC =
            registerPoker("tournament_epic");
    /**
     * Digits are allowed in the path, since resource paths accept lowercase letters, digits,
     * underscores and a few other characters. An uppercase letter would make EvtaNo.id throw when
     * the supplier runs.
     */
    public static final RegistryObject<SoundEvent> TOURNAMENT_50_LEFT =
            registerPoker("tournament_50_left");

    public static final RegistryObject<SoundEvent> TOURNAMENT_BLINDS_RISING =
            registerPoker("tournament_blinds_rising");
    public static final RegistryObject<SoundEvent> TOURNAMENT_NOW_HOT =
            registerPoker("tournament_now_hot");
    public static final RegistryObject<SoundEvent> TOURNAMENT_LOOKS_LIKE_LOSE =
            registerPoker("tournament_looks_like_lose");

    /** Pool der beiden Winner-Voices. */
    public static final List<RegistryObject<SoundEvent>> POKER_WINS = List.of(
            POKER_WIN, POKER_WIN1);

    /** Pool der drei Karten-Geräusche. */
    public static final List<RegistryObject<SoundEvent>> POKER_CARDS = List.of(
            POKER_CARD1, POKER_CARD2, POKER_CARD3);

    /**
     * Declared after the POKER_WINS and POKER_CARDS lists, which is harmless because those lists
     * only reference fields initialised above them.
     */
    public static final RegistryObject<SoundEvent> TOURNAMENT_WELCOME =
            registerPoker("tournament_welcome");

    public static final RegistryObject<SoundEvent> TOURNAMENT_START =
            registerPoker("tournament_start");

    // -- Turnier-KO-System ------------------------------------------------------
    public static final RegistryObject<SoundEvent> TOURNAMENT_KO_HIT =
            registerPoker("tournament_ko_hit");
    public static final RegistryObject<SoundEvent> TOURNAMENT_KO_VOICE =
            registerPoker("tournament_ko_voice");
    public static final RegistryObject<SoundEvent> TOURNAMENT_KILLING_STREAK =
            registerPoker("tournament_killing_streak");
    public static final RegistryObject<SoundEvent> TOURNAMENT_FINAL_TABLE =
            registerPoker("tournament_final_table");

    /** Turnier-Sieger-Fanfare. */
    public static final RegistryObject<SoundEvent> TOURNAMENT_WINNER =
            registerPoker("tournament_winner");

    // -- Turnier-Musik (vier Tracks) --------------------------------------------
    public static final RegistryObject<SoundEvent> TOURNAMENT_SONG1 =
            registerPoker("tournament_song1");
    public static final RegistryObject<SoundEvent> TOURNAMENT_SONG2 =
            registerPoker("tournament_song2");
    public static final RegistryObject<SoundEvent> TOURNAMENT_SONG3 =
            registerPoker("tournament_song3");
    /**
     * The four song fields are referenced by TURNIER_LIEDER further down, which is why they sit
     * above that list. Moving the list above them would hand null to List.of and fail class
     * loading.
     */
    public static final RegistryObject<SoundEvent> TOURNAMENT_SONG5 =
            registerPoker("tournament_song5");
    /** Final-Table-Musik. */
    public static final RegistryObject<SoundEvent> TOURNAMENT_FINAL_MUSIC =
            registerPoker("tournament_final_music");

    /** Pool der Turnier-Lieder (ohne song4). */
    public static final List<RegistryObject<SoundEvent>> TURNIER_LIEDER = List.of(
            TOURNAMENT_SONG1, TOURNAMENT_SONG2, TOURNAMENT_SONG3, TOURNAMENT_SONG5
    );

    /**
     * The class only holds static registrations and cannot be instantiated from outside.
     */
    private ModSounds() {}

    /**
     * Calling this static method loads the class if it is not loaded yet, so every field
     * initialiser above has queued its entry before SOUNDS is attached to the bus. It must run
     * during mod construction, before the sound registry event fires.
     */
    public static void register(IEventBus bus) {
        // Attaches the deferred register to the mod bus, so its queued suppliers are invoked when
        // the sound registry event fires.
        SOUNDS.register(bus);
    }
}
