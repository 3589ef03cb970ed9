/*
 * Runs the client shop window. Its parts are a left rail of tabs, a scrolling item grid (or the
 * Prisma panel on its tab), a header balance pill and a footer of sell, amount and admin controls.
 * The rail holds the Prisma casino, the night and discount specials, one tab per catalog category,
 * and a sell tab that the footer button reaches. Packet handlers call the public on* methods,
 * which mostly mark rows dirty or queue toasts. Each frame then rebuilds rows from ClientShopState
 * when needed, advances every Anim.Smooth with one clamped delta, and paints the window, header,
 * rail, content and footer inside one lifted pose. Clicks hit-test against the same geometry the
 * render pass uses (grid(), rowTop(), amountOptionsX() and repeated footer numbers), so layout
 * changes must be made in both places. Buy, sell and price edits go to the server as packets, and
 * their replies come back later as toasts and flying effects.
 */
package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.evtano.ModSounds;
import com.evtano.EvtaNo;
import com.evtano.client.ClientShopState;
import com.evtano.client.ShopMusic;
import com.evtano.client.ShopSounds;
import com.evtano.network.CatalogEntryData;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundPriceUpdatedPacket;
import com.evtano.network.packet.ClientboundPrismaResultPacket;
import com.evtano.network.packet.ClientboundSpinResultPacket;
import com.evtano.network.packet.ClientboundTransactionPacket;
import com.evtano.network.packet.ServerboundBuyPacket;
import com.evtano.network.packet.ServerboundSellPacket;
import com.evtano.network.packet.ServerboundSetPricePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.lwjgl.glfw.GLFW;

/**
 * All state here is per instance. m_7379_ resets the Prisma panel, stops the music and clears the
 * flying effects before calling super.
 */
public class ShopScreen extends Screen {

    /**
     * A sentinel, not a count. resolveBuyAmount turns it into as many as the balance affords, sell
     * turns it into Integer.MAX_VALUE, and labels show the localized max text. It must stay
     * outside the positive amounts.
     */
    private static final int AMOUNT_MAX = -1;
    /**
     * The footer pills in order. amountIndex indexes this array, and amountOptionsX() and the
     * click handler both assume 26 px per entry, so each added option widens the footer block by
     * 26 px.
     */
    private static final int[] AMOUNT_OPTIONS = {1, 8, 64, AMOUNT_MAX};

    /** Upper bound for a MAX purchase (36 stacks of 64). */
    private static final int INVENTORY_CAPACITY = 2304;
    /** Night shop backdrop GIF opacity and zoom. */
    private static final float NIGHT_GIF_ALPHA = 1.0F;
    /**
     * Zoom factor handed to GifLoop.NIGHTSHOP.renderCover. NIGHT_GIF_ALPHA scales the entrance
     * alpha in the same call.
     */
    private static final float NIGHT_GIF_ZOOM = 1.2F;

    /** The special tabs' headline banner and the gap below it. */
    private static final int NIGHT_BANNER_HEIGHT = 26;
    /**
     * grid() pushes special-tab tiles down by NIGHT_BANNER_HEIGHT + NIGHT_BANNER_GAP.
     * bannerReserve() adds GRID_PADDING to that sum, so the tile clip and rowAt both start below
     * the banner.
     */
    private static final int NIGHT_BANNER_GAP = 8;

    /** Padding around the grid. */
    private static final int GRID_PADDING = 10;
    private static final int GRID_EDGE_HEADROOM = 8;

    /** Height of a plain rail row. */
    private static final int RAIL_ROW_HEIGHT = 20;

    /** Height of the taller Casino Shop row. */
    private static final int CASINO_ROW_HEIGHT = 43;

    /** The Casino Shop tab's frame texture and its pixel size. */
    private static final ResourceLocation CASINO_FRAME =
            EvtaNo.id("textures/gui/casinoframe.png");
    /**
     * Used both as the aspect ratio that fits the frame into its row and as the UV and texture
     * size of the blit, so the whole image is drawn once.
     */
    private static final int CASINO_FRAME_W = 383;
    private static final int CASINO_FRAME_H = 135;
    /** Frame edge to inner field, as a share of the drawn frame. */
    private static final float CASINO_FRAME_INSET_X = 0.07F;
    /**
     * Insets are fractions of the drawn frame, not pixels, so the inner field scales with the row.
     * A 383x135 frame yields a field of about 329x91 (383·0.86 by 135·(1 − 0.141 − 0.185)).
     */
    private static final float CASINO_FRAME_INSET_TOP = 0.141F;
    private static final float CASINO_FRAME_INSET_BOTTOM = 0.185F;
    /** The hover response: a whole-row grow. */
    private static final float CASINO_HOVER_GROWTH = 0.08F;
    /**
     * Time constant for casinoHover. The eased value then passes through a smoothstep before it is
     * scaled by CASINO_HOVER_GROWTH, so the casino row grows by at most 8%.
     */
    private static final float CASINO_HOVER_TAU = 0.17F;
    /**
     * Static, so the missing-frame error is logged at most once while this class stays loaded, not
     * once per frame or per screen.
     */
    private static boolean casinoFrameReported;

    /** Ids of the pseudo-tabs. */
    private static final String SELL_TAB = "__sell__";
    /**
     * Pseudo-tab ids share the tabs list with category mod ids. Every check such as
     * discountTabActive() compares ids by string value.
     */
    private static final String DISCOUNT_TAB = "__discount__";

    // ----- Night Shop vector border -----
    /** Light core line of the night border. */
    private static final int BORDER_CORE       = 0xFFE9C4FF;
    /** Border stroke weight. */
    private static final float BORDER_WEIGHT   = 1.6F;
    /** Pulse floor and rate. */
    private static final float BORDER_PULSE_MIN  = 0.7F;
    /**
     * renderNightBorder maps sin(screenTime·BORDER_PULSE_RATE) into [BORDER_PULSE_MIN, 1], so the
     * border's brightness never drops below 70% of full.
     */
    private static final float BORDER_PULSE_RATE = 1.7F;

    /**
     * Each ring sits ring·BORDER_GLOW_STEP outside the tile with alpha falloff² ·
     * BORDER_GLOW_ALPHA · pulse. With one ring, falloff is 1; with two rings, the outer one would
     * get falloff 0.5 and a quarter of the alpha.
     */
    private static final int   BORDER_GLOW_RINGS = 1;
    private static final float BORDER_GLOW_STEP  = 3.2F;
    private static final float BORDER_GLOW_WEIGHT= 2.6F;

    private static final float BORDER_GLOW_ALPHA = 0.34F;

    /** The travelling shine's colour and size. */
    private static final int   BORDER_SHINE_COLOUR    = 0xFFA96BFF;
    /**
     * renderBorderShine multiplies this thickness by 1.6 again, so the drawn band is about 3.84 px
     * thick. The halo size is scaled by each step's brightness.
     */
    private static final float BORDER_SHINE_THICKNESS = 2.4F;
    private static final float BORDER_SHINE_HALO      = 4.5F;

    /**
     * Above this share of peak brightness, a white core is laid over the shine. At lit = 0.86 the
     * core alpha is (0.86 − 0.72)/0.28·0.9 = 0.45 times appear.
     */
    private static final float BORDER_SHINE_CORE_FROM = 0.72F;

    /**
     * The head laps the straight edges once every BORDER_SHINE_PERIOD seconds of screenTime. The
     * band's half-length is 18% of that run, but never under 6 px.
     */
    private static final float BORDER_SHINE_PERIOD = 6.0F;
    private static final float BORDER_SHINE_LENGTH = 0.18F;
    private static final float BORDER_SHINE_ALPHA  = 1.0F;

    /** The small price coin beside the price. */
    private static final float COIN_SIZE = 8.0F;
    /**
     * Compact tiles (narrower than 68 px) use the smaller coin. COIN_GAP separates coin and digits
     * both in the badge width and in the centred layout.
     */
    private static final float COIN_SIZE_COMPACT = 7.0F;
    private static final float COIN_GAP = 3.0F;

    /**
     * Horizontal padding on each side of the price badge. It is counted twice in the badge width
     * and subtracted twice from the text room.
     */
    private static final int BADGE_PAD = 5;

    /** Price text scale before it shrinks to fit. */
    private static final float PRICE_SCALE = 0.8F;

    /** Room reserved for the item name on night tiles. */
    private static final int NIGHT_NAME_ROOM = 14;

    /**
     * Night tiles stack fixed bands: NIGHT_WELL_TOP, the icon well, NIGHT_WELL_GAP, the name room,
     * then the badge. The well starts as a fraction of tile height but is clamped between
     * NIGHT_WELL_MIN and the leftover room.
     */
    private static final int NIGHT_WELL_TOP = 6;
    private static final int NIGHT_WELL_GAP = 6;
    private static final int NIGHT_WELL_MIN = 16;
    /**
     * For a 100 px non-compact tile the room is 100 − 6 − 14 − 6 − 18 = 56, and the fraction gives
     * round(56) = 56, so the well is 56 px square.
     */
    private static final float NIGHT_WELL_FRACTION = 0.56F;
    private static final float NIGHT_WELL_FRACTION_COMPACT = 0.6F;

    /** Id of the Prisma Shop tab. */
    private static final String PRISMA_TAB = "__prisma__";
    /** How much of the field the casino wordmark fills, and its vertical bias. */
    private static final float WORDMARK_FILL = 0.93F;
    /**
     * WORDMARK_BIAS places the wordmark 62% of the way down the spare height instead of centring
     * it.
     */
    private static final float WORDMARK_BIAS = 0.62F;

    /** Casino sign height as a share of the field: hanging vs always-open. */
    private static final float HANGING_SIGN_FRACTION = 0.94F;
    /**
     * Only the sign height comes from these fractions. CasinoSign.widthAt derives the width from
     * that height and the sign's state.
     */
    private static final float ALWAYS_SIGN_FRACTION = 0.86F;
    /** The always-open sign is shifted left by this share of its width. */
    private static final float ALWAYS_SIGN_INSET = 0.22F;
    private static final float SIGN_HANG_INSET = 1.0F;
    private static final float SPIN_SECONDS = 3.2F;

    /**
     * Grid layout per section: a fixed column count (0 = elastic), the tile gap, a frame margin,
     * and whether tile height is capped so SPECIAL_ROWS rows fit.
     */
    private record SectionLayout(int columns, int gap, int frameMargin, boolean fitRows) {}

    /**
     * Night and discount share six fixed columns and row fitting. grid()'s elastic branch never
     * reads DEFAULT_LAYOUT's column count and hardcodes the gap as 7, while gap() returns this
     * record's gap for spacing and hit-testing, so those two sevens must stay equal.
     */
    private static final SectionLayout NIGHT_LAYOUT = new SectionLayout(6, 7, 0, true);
    private static final SectionLayout DISCOUNT_LAYOUT = new SectionLayout(6, 7, 0, true);
    private static final SectionLayout DEFAULT_LAYOUT = new SectionLayout(0, 7, 0, false);

    /** The layout for the active section. */
    private SectionLayout layout() {
        // Night is checked before discount, and both require BUY mode, so the sell tab always gets
        // DEFAULT_LAYOUT.
        if (nightTabActive()) {
            return NIGHT_LAYOUT;
        }
        if (discountTabActive()) {
            return DISCOUNT_LAYOUT;
        }
        return DEFAULT_LAYOUT;
    }

    /**
     * grid() caps tile height so that two rows plus one gap fit inside the grid height.
     */
    private static final int SPECIAL_ROWS = 2;
    /** Special-tab cards are taller than wide. */
    private static final float TILE_ASPECT = 1.1F;
    /**
     * Corner radius shared by the regular and night icon wells.
     */
    private static final float WELL_RADIUS = 7.0F;

    /**
     * Set only in m_7856_. Every render and hit-test reads these values, so they hold zeros until
     * that method has run.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int contentX;
    private int contentY;
    private int contentW;
    private int contentH;
    /** Category rail geometry, inside the window's left edge. */
    private int railX;
    /**
     * The rail starts at the panel's left edge under the 46 px header and runs to the panel
     * bottom, railW wide.
     */
    private int railY;
    private int railW;
    private int railH;

    /**
     * selectedTab is an index, not an id. rebuildTabs re-resolves it by id whenever the list
     * changes, and currentTab() returns null when it is out of range.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private int selectedTab = 0;

    /**
     * No mode is stored: the screen is in SELL exactly when the selected tab is the sell tab, so
     * changing tabs changes the mode.
     */
    private Mode mode() {
        Tab t = currentTab();
        return t != null && SELL_TAB.equals(t.id()) ? Mode.SELL : Mode.BUY;
    }

    /**
     * Index into AMOUNT_OPTIONS. It survives tab switches and is shared by buys, sells and the
     * tooltip's action line.
     */
    private int amountIndex = 0;
    /**
     * The search text is capped at 48 characters in m_5534_. It gets focus only when a click lands
     * inside the search field in m_6375_.
     */
    private String search = "";
    private boolean searchFocused = false;
    /**
     * rows caches the visible tiles. rowsDirty forces a rebuild on the next frame. lastRowRebuild
     * also triggers a rebuild every 400 ms, so owned counts and sold flags follow state changes
     * that arrive without a screen callback.
     */
    private final List<Row> rows = new ArrayList<>();
    private boolean rowsDirty = true;
    private long lastRowRebuild = 0L;
    /**
     * At most four toasts are queued: the on* handlers drop the oldest, and renderToasts drops any
     * toast older than 2.6 s.
     */
    private final List<Toast> toasts = new ArrayList<>();
    /** The whole-window open animation. */
    private final Anim.Smooth entrance = new Anim.Smooth(0.0F, 0.13F);

    /** The content pane's scroll (rows) and the rail's own (category list). */
    private final Anim.Smooth contentScroll = new Anim.Smooth(0.0F, 0.075F);
    /**
     * renderRail and renderContent clamp both targets to [0, maxScroll] every frame, so wheel
     * input past either end is pulled back.
     */
    private final Anim.Smooth railScroll = new Anim.Smooth(0.0F, 0.075F);
    /** The rail pill's glide: it slides to the selected category instead of jumping. */
    private final Anim.Smooth selectionY = new Anim.Smooth(0.0F, 0.09F);
    /** The Casino Shop row's hover response, its own so the tiles' keeps its rate. */
    private final Anim.Smooth casinoHover = new Anim.Smooth(0.0F, CASINO_HOVER_TAU);
    /**
     * Snapped to the balance in m_7856_ and afterwards only targeted by onBalanceUpdated, so the
     * header digits roll toward a new balance instead of jumping.
     */
    private final Anim.Smooth balanceDisplay = new Anim.Smooth(0.0F, 0.25F);
    /** The SELL button's width. */
    private static final int SEG_W = 60;

    /** Per-key hover intensity. */
    private final Map<String, Anim.Smooth> hovers = new HashMap<>();
    /** The Prisma Shop panel. */
    private final PrismaPanel prismaPanel = new PrismaPanel();
    /** Per-tile click bounce. */
    private final Map<String, Anim.Smooth> bounces = new HashMap<>();

    /**
     * screenTime sums the clamped frame deltas and drives every looping effect, so it pauses
     * through a stall rather than jumping. caretTimer drives only the search caret's blink.
     */
    private long lastFrameNanos = 0L;
    private float currentDelta = 0.0F;
    private float screenTime = 0.0F;
    private float caretTimer = 0.0F;

    /** Snap the rail pill on the next frame instead of gliding. */
    private boolean snapSelection = true;

    /** The thin proportional scrollbar at the scrollable pane's right edge. */
    private boolean scrollDragging = false;
    /**
     * Distance from the thumb's top to the pointer at grab time. It lets a drag move the thumb
     * without a jump.
     */
    private float scrollDragOffset = 0.0F;

    /** Admin price editing: toggle state, the item being priced, the typed digits. */
    private boolean editMode = false;
    /**
     * editingItem is the row clicked while editMode is on. editBuffer holds its typed digits, at
     * most 9, which Enter commits and Delete replaces with a -1 price.
     */
    private ResourceLocation editingItem = null;
    private String editBuffer = "";

    /** Per-night-tile reveal animation (0 = card back, 1 = revealed). */
    private final Map<String, Anim.Smooth> reveals = new HashMap<>();
    /** Screen time the current special tab was entered, for the price count-up; -1 = not on a special tab. */
    private float specialTabEnteredAt = -1.0F;
    /**
     * Compared each frame with the current special-tab key ("", "night", "discount" or
     * PRISMA_TAB). It starts empty, so the first frame on a regular tab changes nothing.
     */
    private String lastSpecialTab = "";
    /**
     * COUNTUP_SECONDS is how long special-tab prices take to count up. ICON_SPIN_SPEED is degrees
     * per second of screenTime for the spinning icons on special tabs.
     */
    private static final float COUNTUP_SECONDS = 0.5F;
    private static final float ICON_SPIN_SPEED = 55.0F;
    /** Music volume per special shop. */
    private static final float NIGHT_MUSIC_VOLUME = 1.0F;
    /**
     * Passed to ShopMusic with the matching track each frame the tab is active.
     */
    private static final float DISCOUNT_MUSIC_VOLUME = 0.55F;
    private static final float PRISMA_MUSIC_VOLUME = 0.55F;

    /** All casino tracks, for a random pick. */
    static List<SoundEvent> casinoMusicPool() {
        // Builds a fresh list on each call by resolving each registered casino track through
        // get(). render calls it every frame while the Prisma tab is active.
        List<SoundEvent> pool = new ArrayList<>();
        for (RegistryObject<SoundEvent> entry : ModSounds.CASINO_MUSIC) {
            pool.add(entry.get());
        }
        return pool;
    }

    /** Flying items and coins drawn over the panel. */
    private final FlyingEffects effects = new FlyingEffects();
    /** The clicked tile's cursor position, for origin particle spawning. */
    private float lastActionX;
    /**
     * Set on each tile click and read when the transaction reply arrives, so its effects start
     * from the last clicked point even though the reply comes later.
     */
    private float lastActionY;
    /** The balance pill's screen centre, where the coins fly. */
    private float balancePillX;
    /**
     * Written by renderHeader every frame. They stay 0 until the first header render.
     */
    private float balancePillY;

    /** Origin marks for cross-shop search results. */
    private static final String ORIGIN_NIGHT = "__origin_night__";
    /**
     * Row.origin holds one of these marks, a category display name for catalog search hits, or ""
     * for rows outside search. originLabel turns the marks into localized shop names and shows any
     * other string as it is.
     */
    private static final String ORIGIN_DISCOUNT = "__origin_discount__";

    /** Neon label pulse: floor, rate, and strength when dimmed. */
    private static final float GLOW_MIN = 0.85F;
    private static final float GLOW_RATE = 1.2F;
    /**
     * renderNeonLabel swings the glow between GLOW_MIN and 1. A dimmed label's bloom is further
     * multiplied by GLOW_DIMMED.
     */
    private static final float GLOW_DIMMED = 0.45F;

    // =====================================================================
    // Lifecycle
    // =====================================================================

    public ShopScreen() {
        // The title key passed here is also drawn by renderHeader as the large heading.
        super(Component.m_237115_("gui.evtano.title"));
    }

    @Override
    protected void m_7856_() {
        // The panel takes the smaller of f_96543_ − 24 and 97% of f_96543_, and likewise with 20
        // for f_96544_. For 400 that is min(376, 388) = 376, centred with 12 px on each side.
        panelW = Math.round(Math.min(this.f_96543_ - 24, this.f_96543_ * 0.97F));
        panelH = Math.round(Math.min(this.f_96544_ - 20, this.f_96544_ * 0.97F));
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = (this.f_96544_ - panelH) / 2;

        // A 46 px header band sits above both rail and content. The content also leaves 38 px at
        // the bottom for the footer, while the rail runs to the panel bottom. renderHeader,
        // renderFooter and m_6375_ repeat both numbers.
        railX = panelX;
        railY = panelY + 46;
        railW = 118;
        railH = panelH - 46;

        contentX = panelX + railW;
        contentY = panelY + 46;
        contentW = panelW - railW;
        contentH = panelH - 46 - 38;

        // Snapping stops the header from counting up from 0 on open. The rail pill also snaps, and
        // tabs and rows are rebuilt from the current client state.
        balanceDisplay.snap(ClientShopState.balance());
        snapSelection = true;
        rebuildTabs();
        rowsDirty = true;
    }

    private void rebuildTabs() {
        // Remembered by id, because indices shift whenever the night or discount tab appears or
        // vanishes.
        String previous = tabs.isEmpty() || selectedTab >= tabs.size()
                ? null : tabs.get(selectedTab).id();
        tabs.clear();
        // Prisma Shop first.
        tabs.add(Tab.special(PRISMA_TAB,
                Component.m_237115_("gui.evtano.prismashop").getString(),
                false, 0xFFFFB627));
        // The night and discount tabs exist only while the client holds offers for them, so every
        // later tab's index moves with them.
        if (!ClientShopState.nightOffers().isEmpty()) {
            tabs.add(Tab.special("__night__",
                    Component.m_237115_("gui.evtano.nightshop").getString(),
                    true, 0xFFB44BFF));
        }
        if (!ClientShopState.discountOffers().isEmpty()) {
            tabs.add(Tab.special(DISCOUNT_TAB,
                    Component.m_237115_("gui.evtano.discountshop").getString(),
                    false, 0xFFFFF35C));
        }
        // One plain tab per category, in the order ClientShopState.categories() returns them, with
        // the category's mod id as the tab id.
        for (ClientShopState.CategoryView category : ClientShopState.categories()) {
            tabs.add(Tab.plain(category.modId(), category.displayName()));
        }
        // Always the last tab. The rail skips it, and only the footer button selects it.
        tabs.add(Tab.special(SELL_TAB,
                Component.m_237115_("gui.evtano.mode.sell").getString(),
                false, 0xFF6BFF4A));
        // Return to the previously selected tab if it still exists; the casino only while it can be entered.
        selectedTab = defaultTabIndex();
        // Selection starts at the default and changes only on an id match. A previously selected
        // Prisma tab is restored only while casinoEnterable(), so a closed casino lands the player
        // on the night shop or the first category.
        if (previous != null && (!previous.equals(PRISMA_TAB) || casinoEnterable())) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).id().equals(previous)) {
                    selectedTab = i;
                    return;
                }
            }
        }
    }

    /** Leaves the casino tab for the default tab. */
    public void leaveCasino() {
        // Goes on only when the selected tab's id is PRISMA_TAB; prismaTabActive() implies that
        // too. The panel is reset before the selection moves.
        if (!prismaTabActive() && !PRISMA_TAB.equals(currentTab() == null ? null : currentTab().id())) {
            return;
        }
        prismaPanel.reset();
        selectedTab = defaultTabIndex();
    }

    /** Whether the casino tab may be entered right now. */
    private static boolean casinoEnterable() {
        // Either flag suffices. The rail click handler and closeCasinoIfLockedOut test the same
        // pair inline.
        return ClientShopState.prismaOpen() || ClientShopState.prismaAlwaysOpen();
    }

    /** Index of the tab with this id, or -1. */
    private int indexOfTab(String id) {
        // Returns -1 when the id is absent. The sell-button handler checks targetTab >= 0 for that
        // case.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** The night shop if present, else the first regular tab, else 0. */
    private int defaultTabIndex() {
        // Tabs [prisma, night, cat A, sell] give 1 (night). Without night, [prisma, cat A, sell]
        // also give 1 (cat A). Only [prisma, sell] falls through to 0, the Prisma tab.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id().equals("__night__")) {
                return i;
            }
        }
        for (int i = 0; i < tabs.size(); i++) {
            String id = tabs.get(i).id();
            if (!id.equals(PRISMA_TAB) && !id.equals(SELL_TAB)) {
                return i;
            }
        }
        return 0;
    }

    // =====================================================================
    // Server-pushed state (called from the packet handlers)
    // =====================================================================

    public void onCatalogUpdated() {
        // Leave the casino if it has closed.
        closeCasinoIfLockedOut();
        // Must come after closeCasinoIfLockedOut. That call shows the countdown while the Prisma
        // tab is still selected. rebuildTabs then sees PRISMA_TAB as the previous id and, since
        // the casino cannot be entered, falls back to defaultTabIndex().
        rebuildTabs();
        rowsDirty = true;
    }

    public void onBalanceUpdated(long balance) {
        // Targets rather than snaps, so the header digits animate toward the new balance.
        balanceDisplay.target(balance);
        rowsDirty = true;
    }

    /** Toast for a Prisma Shop action result. */
    public void onPrismaResult(ClientboundPrismaResultPacket packet) {
        // A failure shows the server's message unchanged. A success picks a localized key by
        // action, fills it with the formatted amount and cost, and plays the non-night purchase
        // sound.
        Component text;
        if (!packet.result().ok()) {
            text = packet.result().message();
        } else {
            String key = switch (packet.action()) {
                case BUY_PRISMAS -> ".toast.prisma_bought";
                case SELL_PRISMAS -> ".toast.prisma_sold";
                case BUY_NIGHT_SLOT -> ".toast.night_slot";
                case BUY_DISCOUNT_SLOTS -> ".toast.discount_slots";
                default -> ".toast.prisma_done";
            };
            text = Component.m_237110_("gui.evtano" + key,
                    formatMoney(packet.amount()), formatMoney(packet.cost()));
            ShopSounds.playPurchase(false);
        }
        toasts.add(new Toast(text, packet.result().ok(), System.currentTimeMillis()));
        // Drops the oldest entry so that at most four toasts stack at once.
        if (toasts.size() > 4) {
            toasts.remove(0);
        }
    }

    /**
     * The packet's contents are not read. Rows are rebuilt from ClientShopState on the next frame.
     */
    public void onPriceUpdated(ClientboundPriceUpdatedPacket packet) {
        rowsDirty = true;
    }

    public void onTransaction(ClientboundTransactionPacket packet) {
        Component text;
        if (packet.result().ok()) {
            // stackFor supplies both the name in the toast and the stack that flies toward the
            // hotbar. The toast's arguments are units, item name and formatted total.
            ItemStack stack = ClientShopState.stackFor(packet.itemId());
            text = Component.m_237110_(
                    "gui.evtano" + (packet.buy() ? ".toast.bought" : ".toast.sold"),
                    packet.units(), stack.m_41786_(), formatMoney(packet.total()));
            playTradeFeedback(packet, stack);
        } else {
            text = packet.result().message();
        }
        toasts.add(new Toast(text, packet.result().ok(), System.currentTimeMillis()));
        if (toasts.size() > 4) {
            toasts.remove(0);
        }
        // Set on success and failure alike, so owned counts and sold flags refresh either way.
        rowsDirty = true;
    }

    /** A purchase flies the item to the hotbar; a sale pours coins into the balance pill. */
    private void playTradeFeedback(ClientboundTransactionPacket packet, ItemStack stack) {
        // Without f_96541_ no effects or sounds play, though the caller still adds the toast.
        if (f_96541_ == null) {
            return;
        }
        // Buys burst 1 + total/500 coins, at most 6, from the pill toward the click; a 1,200 total
        // gives 3. Sells burst 1 + total/200, at most 8, the other way; a 1,200 total gives 7.
        if (packet.buy()) {
            // A bought item flies to the bottom centre of the screen, 12 px above the bottom edge.
            float hotbarX = this.f_96543_ / 2.0F;
            float hotbarY = this.f_96544_ - 12.0F;
            effects.spawnItemFlight(stack, lastActionX, lastActionY, hotbarX, hotbarY);
            // Bigger totals burst more coins.
            effects.spawnCoinBurst(
                    (int) Math.min(6L, 1L + packet.total() / 500L),
                    balancePillX, balancePillY, lastActionX, lastActionY);
            // The night flag picks the night variant of the purchase sound when the current tab is
            // the night shop.
            boolean night = currentTab() != null && currentTab().night();
            ShopSounds.playPurchase(night);
        } else {
            effects.spawnCoinBurst(
                    (int) Math.min(8L, 1L + packet.total() / 200L),
                    lastActionX, lastActionY, balancePillX, balancePillY);
            playSound(ModSounds.COIN.get(), 1.0F);
        }
    }

    /**
     * Silently does nothing when f_96541_ is null.
     */
    private void playSound(SoundEvent sound, float pitch) {
        if (f_96541_ == null) {
            return;
        }
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
    }

    // =====================================================================
    // Rows (live view of category + search + mode)
    // =====================================================================

    private void rebuildRows() {
        // Clears the list and resets both rowsDirty and the timestamp before any early return, so
        // an empty build still waits 400 ms before the timed retry.
        rows.clear();
        rowsDirty = false;
        lastRowRebuild = System.currentTimeMillis();
        // Trimmed and lower-cased with Locale.ROOT. addRow compares the needle against the
        // lower-cased display name and the lower-cased id string.
        String needle = search.trim().toLowerCase(Locale.ROOT);

        // A non-empty search in BUY mode replaces the tab's own listing with a search across all
        // shops. In SELL mode the needle only filters the sellable inventory.
        if (!needle.isEmpty() && mode() == Mode.BUY) {
            rebuildSearchRows(needle);
            return;
        }

        // Computed once per rebuild and shared by every branch below.
        Map<ResourceLocation, Integer> owned = ownedCounts();
        // Sell rows use the unit sell price as price and the catalog buy price as altPrice, and
        // their owned field carries the sellable count.
        if (mode() == Mode.SELL) {
            for (ClientShopState.SellableView view : ClientShopState.sellableInventory()) {
                CatalogEntryData entry = view.entry();
                addRow(entry.itemId(), view.unitPrice(), entry.buyPrice(), view.count(), 0, false,
                        entry.rarityScore(), needle);
            }
            return;
        }
        // Discount offers pass their remaining stock, which is how later code tells discount rows
        // apart (remaining >= 0). A missing catalog entry falls back to a rarity score of 1.
        if (discountTabActive()) {
            for (ClientShopState.DiscountOfferView offer : ClientShopState.discountOffers()) {
                CatalogEntryData entry = ClientShopState.entry(offer.itemId());
                float score = entry == null ? 1.0F : entry.rarityScore();
                addRow(offer.itemId(), offer.price(), offer.regular(),
                        owned.getOrDefault(offer.itemId(), 0), offer.percent(), false,
                        score, needle, offer.soldOut(), offer.remaining());
            }
            return;
        }
        // Night rows pass night = true, which turns on the card flip, the night plate and the
        // NIGHT buy source.
        if (currentTab() != null && currentTab().night()) {
            for (ClientShopState.NightOfferView offer : ClientShopState.nightOffers()) {
                CatalogEntryData entry = ClientShopState.entry(offer.itemId());
                float score = entry == null ? 1.0F : entry.rarityScore();
                addRow(offer.itemId(), offer.price(), offer.regularPrice(),
                        owned.getOrDefault(offer.itemId(), 0), offer.discountPercent(), true,
                        score, needle, offer.sold());
            }
            return;
        }
        // Reached only in BUY mode on a non-special tab. With no valid selection the grid stays
        // empty.
        if (currentTab() == null) {
            return;
        }
        // Lists only the category whose mod id equals the selected tab's id, with the buy price as
        // price and the sell price as altPrice.
        for (ClientShopState.CategoryView category : ClientShopState.categories()) {
            if (!category.modId().equals(currentTab().id())) {
                continue;
            }
            for (CatalogEntryData entry : category.items()) {
                addRow(entry.itemId(), entry.buyPrice(), entry.sellPrice(),
                        owned.getOrDefault(entry.itemId(), 0), 0, false,
                        entry.rarityScore(), needle);
            }
        }
    }

    /** Search across night offers, discount offers and the catalog; offers hide their catalog duplicates. */
    private void rebuildSearchRows(String needle) {
        // Owned counts are taken once for all three sources.
        Map<ResourceLocation, Integer> owned = ownedCounts();
        // Filled only with offers that addRow actually kept, and only the catalog loop checks it.
        // An item that is both a night and a discount offer can therefore still appear twice.
        Set<ResourceLocation> seen = new HashSet<>();

        // Specials first — the same priority the tabs put them in.
        for (ClientShopState.NightOfferView offer : ClientShopState.nightOffers()) {
            CatalogEntryData entry = ClientShopState.entry(offer.itemId());
            float score = entry == null ? 1.0F : entry.rarityScore();
            if (addRow(offer.itemId(), offer.price(), offer.regularPrice(),
                    owned.getOrDefault(offer.itemId(), 0), offer.discountPercent(), true,
                    score, needle, offer.sold(), -1, ORIGIN_NIGHT)) {
                seen.add(offer.itemId());
            }
        }
        for (ClientShopState.DiscountOfferView offer : ClientShopState.discountOffers()) {
            CatalogEntryData entry = ClientShopState.entry(offer.itemId());
            float score = entry == null ? 1.0F : entry.rarityScore();
            if (addRow(offer.itemId(), offer.price(), offer.regular(),
                    owned.getOrDefault(offer.itemId(), 0), offer.percent(), false,
                    score, needle, offer.soldOut(), offer.remaining(), ORIGIN_DISCOUNT)) {
                seen.add(offer.itemId());
            }
        }
        // Catalog hits carry their category display name as the origin, so the badge names the
        // category.
        for (ClientShopState.CategoryView category : ClientShopState.categories()) {
            for (CatalogEntryData entry : category.items()) {
                if (seen.contains(entry.itemId())) {
                    continue; // already listed as an offer
                }
                addRow(entry.itemId(), entry.buyPrice(), entry.sellPrice(),
                        owned.getOrDefault(entry.itemId(), 0), 0, false,
                        entry.rarityScore(), needle, false, -1, category.displayName());
            }
        }
    }

    private void renderOriginBadge(GuiGraphics graphics, float x, float y,
                                   float maxW, Row row, float appear) {
        // Text draws at 0.6 scale, so the pill is 0.6·text width + 8 px, capped at maxW; a 50 px
        // label gives 38 px. An empty label draws nothing.
        String label = trim(originLabel(row.origin()), Math.round(maxW) - 8);
        if (label.isEmpty()) {
            return;
        }
        // Night results use the night accent and discount results the discount accent. Catalog
        // results use the default section accent.
        int accent = ORIGIN_NIGHT.equals(row.origin()) ? 0xFFFF3FD0
                : ORIGIN_DISCOUNT.equals(row.origin()) ? 0xFFFFB03A : 0xFF2BE7FF;
        float w = Math.min(maxW, f_96547_.m_92895_(label) * 0.6F + 8.0F);
        UiRender.roundedRect(graphics, x, y, w, 9.0F, 4.5F, Theme.withAlpha(accent, 0.28F * appear));
        UiRender.roundedRectOutline(graphics, x, y, w, 9.0F, 4.5F, 1.0F, Theme.withAlpha(accent, 0.75F * appear));
        drawScaled(graphics, label, x + 4.0F, y + 2.0F, 0.6F, Theme.withAlpha(accent, appear), false);
    }

    /**
     * Category names pass through unchanged.
     */
    private String originLabel(String origin) {
        if (ORIGIN_NIGHT.equals(origin)) {
            return Component.m_237115_("gui.evtano.nightshop").getString();
        }
        if (ORIGIN_DISCOUNT.equals(origin)) {
            return Component.m_237115_("gui.evtano.discountshop").getString();
        }
        return origin;
    }

    /**
     * These overloads default sold to false, remaining to -1 (no stock limit, so not a discount
     * row) and origin to "" (no badge).
     */
    private void addRow(ResourceLocation id, long price, long altPrice, int owned,
                        int discount, boolean night, float score, String needle) {
        addRow(id, price, altPrice, owned, discount, night, score, needle, false);
    }

    private void addRow(ResourceLocation id, long price, long altPrice, int owned,
                        int discount, boolean night, float score, String needle, boolean sold) {
        addRow(id, price, altPrice, owned, discount, night, score, needle, sold, -1);
    }

    private void addRow(ResourceLocation id, long price, long altPrice, int owned, int discount,
                        boolean night, float score, String needle, boolean sold, int remaining) {
        addRow(id, price, altPrice, owned, discount, night, score, needle, sold, remaining, "");
    }

    /**
     * Returns whether a row was added. rebuildSearchRows uses the result to mark offers as seen.
     */
    private boolean addRow(ResourceLocation id, long price, long altPrice, int owned, int discount,
                           boolean night, float score, String needle, boolean sold, int remaining,
                           String origin) {
        ItemStack stack = ClientShopState.stackFor(id);
        // An empty stack is checked before the filter, so it never becomes a row whatever the
        // needle.
        if (stack.m_41619_()) {
            return false; // an empty stack cannot be shown
        }
        String name = stack.m_41786_().getString();
        // A row matches if the needle occurs in the display name or the full id string. "iron"
        // matches both "Iron Ingot" and "minecraft:iron_block".
        if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)
                && !id.toString().toLowerCase(Locale.ROOT).contains(needle)) {
            return false;
        }
        rows.add(new Row(id, stack, name, price, altPrice, owned, discount, night, score,
                sold, remaining, origin));
        return true;
    }

    /** Counts of each item in the player's main inventory. */
    private Map<ResourceLocation, Integer> ownedCounts() {
        // Sums stack sizes per registry id over f_35974_. Stacks of the same item merge, so stacks
        // of 64 and 10 give 74.
        Map<ResourceLocation, Integer> counts = new HashMap<>();
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return counts; // counts are a display nicety; unknown is fine
        }
        for (ItemStack stack : f_96541_.f_91074_.m_150109_().f_35974_) {
            if (stack.m_41619_()) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                counts.merge(id, stack.m_41613_(), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Returns null for an out-of-range index, and every caller checks for that.
     */
    private Tab currentTab() {
        return selectedTab >= 0 && selectedTab < tabs.size() ? tabs.get(selectedTab) : null;
    }

    /**
     * nightTabActive, discountTabActive and prismaTabActive all require BUY mode, so none is true
     * on the sell tab.
     */
    private boolean nightTabActive() {
        return mode() == Mode.BUY && currentTab() != null && currentTab().night();
    }

    private boolean discountTabActive() {
        return mode() == Mode.BUY && currentTab() != null && DISCOUNT_TAB.equals(currentTab().id());
    }

    /** Drops out of the casino tab once it has closed and shows when it opens again. */
    private void closeCasinoIfLockedOut() {
        // Does nothing unless the Prisma tab is selected and neither open flag is set. It points
        // selectedTab at index 0, where rebuildTabs places the Prisma tab, and plays the countdown
        // cue.
        if (!prismaTabActive()) {
            return;
        }
        if (ClientShopState.prismaOpen() || ClientShopState.prismaAlwaysOpen()) {
            return;
        }
        selectedTab = 0;
        showCasinoCountdown();
    }

    private boolean prismaTabActive() {
        return mode() == Mode.BUY && currentTab() != null && PRISMA_TAB.equals(currentTab().id());
    }

    /** The section accent — tabs, balance pill and price tags follow it. */
    private int sectionAccent() {
        // SELL is tested first, so the sell colour wins over every special tab.
        if (mode() == Mode.SELL) {
            return 0xFF6BFF4A;
        }
        if (nightTabActive()) {
            return 0xFFFF3FD0;
        }
        if (discountTabActive()) {
            return 0xFFFFB03A;
        }
        if (prismaTabActive()) {
            return 0xFFFFC42E; // The casino's gold.
        }
        return 0xFF2BE7FF;
    }

    // =====================================================================
    // Rendering
    // =====================================================================

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Every Anim.Smooth update and screenTime use this one clamped delta. On the very first
        // frame it is 0, so animations stand still for that frame.
        float delta = frameDelta();
        currentDelta = delta;
        screenTime += delta;
        // Retargeted every frame. appear eases from 0 to 1 and fades or lifts every panel element.
        entrance.target(1.0F);
        float appear = Anim.easeOutCubic(entrance.update(delta));

        // Rebuilds when marked dirty, or at least every 400 ms otherwise.
        if (rowsDirty || System.currentTimeMillis() - lastRowRebuild > 400L) {
            rebuildRows();
        }

        // Reset the Prisma panel on leaving its tab; note when a special tab was entered.
        String specialTab = prismaTabActive() ? PRISMA_TAB
                : nightTabActive() ? "night" : discountTabActive() ? "discount" : "";
        // A switch between night, discount and Prisma restarts the price count-up at the current
        // screenTime. Leaving for a regular tab sets -1, so countUpFactor returns 1.
        if (!specialTab.equals(lastSpecialTab)) {
            if (PRISMA_TAB.equals(lastSpecialTab)) {
                prismaPanel.reset();
            }
            lastSpecialTab = specialTab;
            specialTabEnteredAt = specialTab.isEmpty() ? -1.0F : screenTime;
        }
        // Called every frame. Any other tab, sell included, stops the music at once.
        if (nightTabActive()) {
            ShopMusic.play(ModSounds.NIGHTSHOP_MUSIC.get(), NIGHT_MUSIC_VOLUME);
        } else if (discountTabActive()) {
            ShopMusic.play(ModSounds.DISCOUNTSHOP_MUSIC.get(), DISCOUNT_MUSIC_VOLUME);
        } else if (prismaTabActive()) {
            ShopMusic.playRandom(casinoMusicPool(), PRISMA_MUSIC_VOLUME, false);
        } else {
            ShopMusic.stopImmediately();
        }

        // The window animates as a whole: backdrop softens in place, the panel eases up.
        UiRender.scrim(graphics, this.f_96543_, this.f_96544_, appear);
        // The panel starts 10 px low and rises as appear goes from 0 to 1; at appear 0.5 it sits 5
        // px low. The edit banner, toasts and tooltip are drawn after the pop, without this
        // offset.
        float lift = (1.0F - appear) * 10.0F;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, lift, 0.0F);

        renderWindow(graphics, appear);
        renderHeader(graphics, delta, appear);
        renderRail(graphics, mouseX, mouseY, delta, appear);
        renderContent(graphics, mouseX, mouseY, delta, appear);
        renderFooter(graphics, mouseX, mouseY, appear);

        // Effects are drawn inside the lifted pose, so they move with the panel during the
        // entrance.
        effects.update(delta);
        effects.render(graphics);
        graphics.m_280168_().m_85849_();

        // Drawn after the pop, so it ignores the entrance lift.
        if (editMode) {
            renderEditBanner(graphics, appear);
        }
        renderToasts(graphics);
        // The tooltip subtracts lift from mouseY because its rows were laid out in the lifted
        // pose.
        renderHoverTooltip(graphics, mouseX, mouseY, lift);
        caretTimer += delta;
    }

    /** Shadow, accent glow, glass surface, top rim highlight, and the rail background. */
    private void renderWindow(GuiGraphics graphics, float appear) {
        // Back to front: shadow, accent glow, gradient body, dark outline and top rim, then the
        // rail's darker backing with a single 13 px rounded corner.
        UiRender.shadow(graphics, panelX, panelY, panelW, panelH, 14.0F, 12.0F, Theme.withAlpha(0xFF000000, appear * 0.6F));
        UiRender.glow(graphics, panelX, panelY, panelW, panelH, 14.0F, 9.0F, sectionAccent(), appear * 0.5F);
        UiRender.roundedRectGradient(graphics, panelX, panelY, panelW, panelH, 14.0F,
                Theme.withAlpha(0xF4141828, appear), Theme.withAlpha(0xF40C0E18, appear));
        UiRender.roundedRectOutline(graphics, panelX, panelY, panelW, panelH, 14.0F,
                1.0F, Theme.withAlpha(0x40000000, appear));
        UiRender.topRim(graphics, panelX, panelY, panelW, panelH, 14.0F, Theme.withAlpha(0x2EFFFFFF, appear));
        UiRender.roundedRectCorners(graphics, railX, railY, railW, railH - 1,
                0.0F, 0.0F, 0.0F, 13.0F, Theme.withAlpha(0x38000000, appear));
    }

    // --- Header ----------------------------------------------------------

    private void renderHeader(GuiGraphics graphics, float delta, float appear) {
        // The accent follows sectionAccent(), so the subtitle and the pill recolour with the tab.
        int accent = sectionAccent();
        drawScaled(graphics, Component.m_237115_("gui.evtano.title").getString(),
                panelX + 14, panelY + 11, 1.35F, Theme.withAlpha(0xFFF4F6FF, appear), false);

        Tab tab = currentTab();
        // In SELL mode the subtitle is the sell key. Otherwise it is the tab label, or empty with
        // no tab.
        String subtitle = mode() == Mode.SELL
                ? Component.m_237115_("gui.evtano.subtitle.sell").getString()
                : tab == null ? "" : tab.label();
        drawScaled(graphics, subtitle, panelX + 14, panelY + 27, 0.75F,
                Theme.withAlpha(accent, appear * 0.85F), false);

        // balance pill — coin vector + digits + soft glow.
        long displayed = Math.round(balanceDisplay.update(delta));
        // balanceDisplay advances only here, once per frame. Its rounded value is formatted with
        // thousands separators.
        String balanceText = formatMoney(displayed);
        // The pill is the text width plus 32 (coin at +6, 12 px wide, text at +21). It grows
        // leftward from a fixed right edge 14 px inside the panel.
        int pillW = f_96547_.m_92895_(balanceText) + 32;
        int pillH = 20;
        int pillX = panelX + panelW - 14 - pillW;
        int pillY = panelY + 13;

        // The pill's centre is where coins fly to and from.
        balancePillX = pillX + pillW / 2.0F;
        balancePillY = pillY + pillH / 2.0F;
        UiRender.glow(graphics, pillX, pillY, pillW, pillH, 999.0F, 5.0F,
                accent, appear * 0.7F);
        UiRender.roundedRect(graphics, pillX, pillY, pillW, pillH, 999.0F,
                Theme.withAlpha(0x242BE7FF, appear));
        UiRender.roundedRectOutline(graphics, pillX, pillY, pillW, pillH, 999.0F, 1.0F,
                Theme.withAlpha(accent, appear * 0.8F));
        CoinIcon.draw(graphics, pillX + 6, pillY + 4, 12.0F, appear);
        graphics.m_280056_(f_96547_, balanceText, pillX + 21, pillY + 6,
                Theme.withAlpha(accent, appear), false);

        // Hairline dividing the header from the body.
        graphics.m_280509_(panelX + 1, panelY + 46 - 1, panelX + panelW - 1, panelY + 46,
                Theme.withAlpha(0x18FFFFFF, appear));
    }

    // --- Category rail ---------------------------------------------------

    private void renderRail(GuiGraphics graphics, int mouseX, int mouseY, float delta, float appear) {
        // The search bar leads the rail.
        int searchX = railX + 8;
        // These numbers (rail + 8, width − 16, height 18) are repeated in m_6375_ and
        // railListTop(), which starts the list 8 px below the field.
        int searchY = railY + 8;
        int searchW = railW - 16;
        int searchH = 18;
        renderSearchField(graphics, searchX, searchY, searchW, searchH, mouseX, mouseY, appear);

        // The list runs from below the search field to 6 px above the rail bottom.
        int listTop = railListTop();
        int listBottom = railY + railH - 6;
        int listH = listBottom - listTop;
        // maxScroll is the total row height minus the visible list height, never negative.
        float maxScroll = Math.max(0.0F, railContentHeight() - listH);
        // Re-clamps the stored target each frame, since the content or the window size may have
        // changed since the last wheel input.
        railScroll.target(Math.max(0.0F, Math.min(maxScroll, railScroll.target())));
        float scroll = railScroll.update(delta);

        // Clips rows scrolled above the list top or below its bottom.
        UiRender.scissor(graphics, railX, listTop, railW, listBottom - listTop);

        // Selection pill glides to the selected row (first frame snaps).
        float targetTop = rowTop(selectedTab);
        // snapSelection is set by m_7856_, so on open or resize the pill appears on the selected
        // row instead of gliding from 0.
        if (snapSelection) {
            selectionY.snap(targetTop);
            snapSelection = false;
        }
        selectionY.target(targetTop);
        // selectionY is in unscrolled list space, so the current scroll is subtracted to place the
        // pill on screen.
        float pillY = listTop - scroll + selectionY.update(delta);
        Tab active = currentTab();
        // No pill on the Prisma row, whose frame acts as the card, and none on the sell tab, which
        // is not in the rail, so SELL mode shows no pill at all.
        if (active != null && !active.id().equals(PRISMA_TAB) && isRailTab(selectedTab)) {
            int accent = active.accent();
            int pillH = rowHeight(selectedTab) - 3;
            UiRender.glow(graphics, railX + 6, pillY, railW - 12, pillH,
                    9.0F, 5.0F, accent, appear * 0.65F);
            UiRender.roundedRect(graphics, railX + 6, pillY, railW - 12, pillH, 9.0F,
                    Theme.withAlpha(accent, appear * 0.22F));
            UiRender.roundedRectOutline(graphics, railX + 6, pillY, railW - 12, pillH,
                    9.0F, 1.0F, Theme.withAlpha(accent, appear * 0.7F));
        }

        for (int i = 0; i < tabs.size(); i++) {
            // The sell tab is skipped here and also has rowHeight 0, so rowTop stays consistent.
            if (!isRailTab(i)) {
                continue; // the sell tab has its own footer button
            }
            Tab tab = tabs.get(i);
            int rowH = rowHeight(i);
            int y = Math.round(listTop - scroll + rowTop(i));
            // Skips rows that lie wholly outside the list bounds.
            if (y + rowH < listTop || y > listBottom) {
                continue;
            }
            boolean selected = i == selectedTab;
            // Hover also needs the pointer inside the list bounds, so rows scrolled under the
            // search field or past the bottom cannot be hovered.
            boolean hovered = mouseX >= railX + 6 && mouseX <= railX + railW - 6
                    && mouseY >= y && mouseY < y + rowH - 3
                    && mouseY >= listTop && mouseY < listBottom;
            boolean isCasino = tab.id().equals(PRISMA_TAB);
            // A selected plain tab does not hover-light, but the casino row always responds, since
            // its frame growth replaces the pill.
            float hover = hover("tab:" + tab.id(), hovered && (isCasino || !selected), delta);
            if (hover > 0.01F && !isCasino) {
                UiRender.roundedRect(graphics, railX + 6, y, railW - 12, rowH - 3,
                        9.0F, Theme.withAlpha(0x16FFFFFF, appear * hover));
            }

            // A selected tab uses its own accent. Others blend from grey toward white with hover.
            int color = selected ? tab.accent() : Theme.lerp(0xFF98A0BC, 0xFFF4F6FF, hover);
            if (isCasino) {
                // The Casino Shop row: the frame is the card; hover grows it around its centre.
                casinoHover.target(hovered ? 1.0F : 0.0F);
                float raw = casinoHover.update(delta);
                // smoothstep raw²(3 − 2·raw) eases both ends of the grow. At raw 0.5 it gives 0.5,
                // a 4% grow.
                float grow = 1.0F + CASINO_HOVER_GROWTH * (raw * raw * (3.0F - 2.0F * raw));
                float cx = railX + 6 + (railW - 12) / 2.0F;
                float cy = y + (rowH - 3) / 2.0F;
                // Translate to the row centre, scale, then translate back, so the frame grows
                // around its centre.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(cx, cy, 0.0F);
                graphics.m_280168_().m_85841_(grow, grow, 1.0F);
                graphics.m_280168_().m_252880_(-cx, -cy, 0.0F);
                // Leave headroom so the grown frame stays within the row.
                float headroom = (rowH - 3) * CASINO_HOVER_GROWTH / 2.0F + 1.0F;
                float[] inner = renderCasinoFrame(graphics, railX + 6, y + headroom,
                        railW - 12, rowH - 3 - headroom * 2.0F, selected, hover, appear);
                // The sign sits at the field's right edge, the wordmark in the room left of it.
                float used = renderCasinoSign(graphics, inner[0] + inner[2], inner[1],
                        inner[3], appear);
                // The sign is drawn first because its returned width decides the wordmark's room:
                // the field width minus that.
                renderCasinoWordmark(graphics, inner[0], inner[1], inner[2] - used,
                        inner[3], appear);
                graphics.m_280168_().m_85849_();
            } else {
                // Labels are trimmed to railW − 26 px, with the trim measuring at its 0.7 scale.
                String label = trim(tab.label(), Math.round(railW - 26));
                // marked is set only by Tab.special, so special tabs get the neon label and
                // category tabs plain text.
                if (tab.marked()) {
                    // Special tabs get a neon label.
                    renderNeonLabel(graphics, label, railX + 13, y + 6, tab.accent(), appear,
                            tab.id().equals(PRISMA_TAB) && !ClientShopState.prismaOpen());
                } else {
                    drawScaled(graphics, label, railX + 13, y + 6, 0.85F,
                            Theme.withAlpha(color, appear), false);
                }
            }
        }
        graphics.m_280618_();
    }

    /** Plays a cue and shows the time until the casino opens. */
    private void showCasinoCountdown() {
        // Needs both f_96541_ and its f_91074_; without them neither the sound nor the message is
        // shown.
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(SoundEvents.f_12507_, 1.0F));
        // Formatted as minutes and two-digit seconds, so 125 seconds shows as 2:05.
        long seconds = ClientShopState.prismaSecondsUntilOpen();
        f_96541_.f_91074_.m_5661_(
                Component.m_237110_("gui.evtano.prismashop.opens_in",
                        String.format(Locale.ROOT, "%d:%02d",
                                seconds / 60L, seconds % 60L)), true);
    }

    /** Draws the casino frame and returns the inner field {x, y, w, h}; the whole area when the texture is missing. */
    private float[] renderCasinoFrame(GuiGraphics graphics, float x, float y,
                                      float w, float h, boolean selected, float hover, float appear) {
        // Alpha rises with selection or hover. An idle unselected frame draws at appear·(0.8 +
        // 0.2·0.55) = 0.91·appear, and a selected one at full appear.
        float lift = selected ? 1.0F : 0.55F + hover * 0.35F;
        // When the texture resource is absent, the caller gets the whole area as its field, so the
        // sign and wordmark still draw.
        if (Minecraft.m_91087_().m_91098_()
                .m_213713_(CASINO_FRAME).isEmpty()) {
            if (!casinoFrameReported) {
                casinoFrameReported = true;
                EvtaNo.LOGGER.error("VegasCraft: the casino tab frame is missing ({}); the row will be drawn without it.", CASINO_FRAME);
            }
            return new float[] {x, y, w, h};
        }
        // Contain-fit at the texture's aspect (383/135 ≈ 2.837). A 106x34.8 area gives min(106,
        // 98.7) = 98.7 px wide by 34.8 px high, centred horizontally.
        float aspect = (float) CASINO_FRAME_W / CASINO_FRAME_H;
        float drawW = Math.min(w, h * aspect);
        float drawH = drawW / aspect;
        float drawX = x + (w - drawW) / 2.0F;
        float drawY = y + (h - drawH) / 2.0F;
        // The shader colour must be reset to white after the blit, or every later draw would
        // inherit this alpha.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F,
                appear * (0.8F + 0.2F * lift));
        graphics.m_280411_(CASINO_FRAME, Math.round(drawX), Math.round(drawY),
                Math.round(drawW), Math.round(drawH), 0.0F, 0.0F,
                CASINO_FRAME_W, CASINO_FRAME_H, CASINO_FRAME_W, CASINO_FRAME_H);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The inner field is offset and shrunk by the inset fractions on every side.
        float inX = drawX + drawW * CASINO_FRAME_INSET_X;
        float inY = drawY + drawH * CASINO_FRAME_INSET_TOP;
        return new float[] {
                inX, inY,
                drawW * (1.0F - 2.0F * CASINO_FRAME_INSET_X),
                drawH * (1.0F - CASINO_FRAME_INSET_TOP - CASINO_FRAME_INSET_BOTTOM)};
    }

    /** The casino wordmark GIF, fitted into the room left of the sign. */
    private void renderCasinoWordmark(GuiGraphics graphics, float x, float y,
                                      float room, float fieldH, float appear) {
        // Skips rooms of 4 px or less, for example when the sign takes almost the whole field.
        if (room <= 4.0F || fieldH <= 4.0F) {
            return;
        }
        float aspect = 1.908397F;
        // The wordmark fills 93% of the field height unless the room's width is the tighter limit.
        float usable = fieldH * WORDMARK_FILL;
        float drawW = Math.min(room, usable * aspect);
        float drawH = drawW / aspect;
        GifLoop.CASINO_TAB.render(graphics, x + (room - drawW) / 2.0F,
                y + (fieldH - drawH) * WORDMARK_BIAS, drawW, drawH, screenTime, appear);
    }

    /** Draws the casino's open/closed sign at the field's right edge and returns the width it takes. */
    private float renderCasinoSign(GuiGraphics graphics, float right,
                                   float fieldY, float fieldH, float appear) {
        // The always-open sign is vertically centred and shifted left; the hanging sign hangs from the field's top.
        boolean always = ClientShopState.prismaAlwaysOpen();
        boolean open = ClientShopState.prismaOpen();
        // The always-open sign is drawn smaller (86% of the field) than the hanging sign (94%).
        float height = fieldH * (always ? ALWAYS_SIGN_FRACTION : HANGING_SIGN_FRACTION);
        float width = CasinoSign.widthAt(height, always, open);
        // The always-open sign moves left by 22% of its own width. The hanging sign touches the
        // right edge.
        float x = right - width - (always ? width * ALWAYS_SIGN_INSET : 0.0F);
        float top = always ? fieldY + (fieldH - height) / 2.0F : fieldY;
        CasinoSign.render(graphics, x, top, height, always, open, screenTime, appear);
        // Reports the inset as used width, plus a 3 px gap. A 20 px always-open sign reserves
        // 20·1.22 + 3 = 27.4 px.
        return width * (always ? 1.22F : 1.0F) + 3.0F;
    }

    /** Neon sign reading: a one-color glow bloom under crisp fill. */
    private void renderNeonLabel(GuiGraphics graphics, String label, float x, float y,
                                 int accent, float appear, boolean dimmed) {
        // pulse is GLOW_MIN + (1 − GLOW_MIN)·(1 + sin)/2, so it swings between 0.85 and 1.
        float pulse = GLOW_MIN + (1.0F - GLOW_MIN) / 2.0F * (1.0F + (float) Math.sin(screenTime * GLOW_RATE));
        float strength = appear * pulse * (dimmed ? GLOW_DIMMED : 1.0F);
        // Each ring draws the label eight times around the centre at offset ring (3, 2, then 1
        // px), with outer rings fainter by 1/ring: 24 faint copies under the crisp fill.
        for (int ring = 3; ring >= 1; ring--) {
            int ringAlpha = Theme.withAlpha(accent, strength * 0.16F / ring);
            for (int dx = -ring; dx <= ring; dx += ring) {
                for (int dy = -ring; dy <= ring; dy += ring) {
                    if (dx != 0 || dy != 0) {
                        drawScaled(graphics, label, x + dx, y + dy, 0.85F, ringAlpha, false);
                    }
                }
            }
        }
        // An undimmed fill is blended 35% toward white. A dimmed fill keeps the plain accent at
        // 55% alpha.
        drawScaled(graphics, label, x, y, 0.85F,
                Theme.withAlpha(Theme.lerp(accent, 0xFFFFFFFF, dimmed ? 0.0F : 0.35F), appear * (dimmed ? 0.55F : 1.0F)), false);
    }

    /**
     * Rail top, 8 px margin, the 18 px search field and another 8 px. m_6375_ relies on the same
     * value.
     */
    private int railListTop() {
        return railY + 8 + 18 + 8;
    }

    /** Search bar: a real input — click to focus and type. */
    private void renderSearchField(GuiGraphics graphics, int x, int y, int w, int h,
                                   int mouseX, int mouseY, float appear) {
        // Hover only tints the outline, and focus overrides it.
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int background = searchFocused ? 0x38000000 : 0x2A000000;
        if (searchFocused) {
            UiRender.glow(graphics, x, y, w, h, 9.0F, 4.0F, 0xFF2BE7FF, appear * 0.6F);
        }
        UiRender.roundedRect(graphics, x, y, w, h, 9.0F, Theme.withAlpha(background, appear));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 9.0F, 1.0F,
                Theme.withAlpha(searchFocused ? 0x662BE7FF : hovered ? 0x40FFFFFF : 0x1AFFFFFF, appear));

        String shown = search;
        int textColor = Theme.withAlpha(0xFFF4F6FF, appear);
        // The placeholder shows only while the field is empty and unfocused, so focusing clears it
        // for the caret.
        if (shown.isEmpty() && !searchFocused) {
            shown = Component.m_237115_("gui.evtano.search").getString();
            textColor = Theme.withAlpha(0xFF5F6684, appear);
        }
        int maxTextW = w - 12;
        // The width is divided by 0.85 because the text is drawn at 0.85 scale: 90 px of room
        // allows 105 unscaled pixels.
        String visible = f_96547_.m_92837_(shown, (int) (maxTextW / 0.85F), true);
        drawScaled(graphics, visible, x + 6, y + 6, 0.85F, textColor, false);
        // caretTimer·1.6 changes parity every 0.625 s, so the caret blinks on and off at that
        // pace.
        if (searchFocused && (int) (caretTimer * 1.6F) % 2 == 0) {
            int caretX = x + 6 + Math.round(f_96547_.m_92895_(visible) * 0.85F) + 1;
            graphics.m_280509_(caretX, y + 5, caretX + 1, y + h - 5, Theme.withAlpha(0xFF2BE7FF, appear));
        }
    }

    // --- Content pane ----------------------------------------------------

    /** Height kept clear above the grid for a special tab's banner. */
    private int bannerReserve() {
        // Matches the drop grid() applies above the banner gap. rowAt and the tile clip both use
        // it.
        return nightTabActive() || discountTabActive()
                ? (GRID_PADDING + NIGHT_BANNER_HEIGHT + NIGHT_BANNER_GAP) : 0;
    }

    /** Gap between tiles. */
    private int gap() {
        return layout().gap();
    }

    /** The rail lists every tab except the sell tab, which has its own footer button. */
    private boolean isRailTab(int index) {
        // Also rejects out-of-range indices, so rowHeight returns 0 for them.
        return index >= 0 && index < tabs.size() && !SELL_TAB.equals(tabs.get(index).id());
    }

    /** The Casino Shop row is taller — the casino frame wants the room. */
    private int rowHeight(int index) {
        // The sell tab's height of 0 lets rowTop and railContentHeight skip it without special
        // cases.
        if (!isRailTab(index)) {
            return 0;
        }
        return index >= 0 && index < tabs.size()
                && tabs.get(index).id().equals(PRISMA_TAB)
                ? CASINO_ROW_HEIGHT : RAIL_ROW_HEIGHT;
    }

    /**
     * Sums the heights before index. For [prisma, night, cat, sell], rowTop(2) is 43 + 20 = 63 and
     * railContentHeight is 83.
     */
    private int rowTop(int index) {
        int top = 0;
        for (int i = 0; i < index && i < tabs.size(); i++) {
            top += rowHeight(i);
        }
        return top;
    }

    private int railContentHeight() {
        return rowTop(tabs.size());
    }

    /**
     * Recomputed on every call, in render, scrollbar(), rowAt and drag handling, so all of them
     * stay in step with the current tab.
     */
    private Grid grid() {
        int gridX = contentX + GRID_PADDING;
        int gridY = contentY + GRID_PADDING;
        int gridW = contentW - GRID_PADDING * 2;
        int gridH = contentH - GRID_PADDING * 2;
        SectionLayout section = layout();
        // On special tabs the grid starts GRID_PADDING + 26 + 8 + frameMargin + 8 below contentY.
        if (nightTabActive() || discountTabActive()) {
            gridY += NIGHT_BANNER_HEIGHT + NIGHT_BANNER_GAP;
            gridH -= NIGHT_BANNER_HEIGHT + NIGHT_BANNER_GAP;
            gridY += section.frameMargin();
            gridH -= section.frameMargin() * 2;
            gridY += 8; // Space between the banner and the cards.
        }

        int columns;
        int tileW;
        int tileH;
        if (nightTabActive() || discountTabActive()) {
            // Special tabs use the section's fixed column count.
            columns = section.columns();
            // With gridW 600, six columns and gap 7, tiles are (600 − 35)/6 = 94 px wide and
            // round(94·1.1) = 103 px tall before the row cap.
            tileW = (gridW - (columns - 1) * section.gap()) / columns;
            // Portrait cards.
            tileH = Math.round(tileW * TILE_ASPECT);
            if (section.fitRows()) {
                // Cap the height so SPECIAL_ROWS rows fit.
                int byRows = (gridH - (SPECIAL_ROWS - 1) * section.gap()) / SPECIAL_ROWS;
                // With gridH 200 the cap is (200 − 7)/2 = 96, so those tiles become 94x96.
                tileH = Math.min(tileH, byRows);
            }
        } else {
            // About 81px per column including the gap.
            columns = Math.max(1, Math.round((gridW + 7) / 81.0F));
            // Elastic example: gridW 500 gives round(507/81) = 6 columns, (500 − 35)/6 = 77 px
            // wide, and round(77·0.94) = 72 px tall. Very narrow grids still get at least one
            // column.
            tileW = (gridW - (columns - 1) * 7) / columns;
            // Elastic regular-tile height, kept squarish.
            tileH = Math.round(tileW * 0.94F);
        }
        return new Grid(gridX, gridY, gridW, gridH, columns, tileW, tileH);
    }

    /** The tile grid, or the Prisma panel on its tab. */
    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float delta, float appear) {
        // The Prisma tab returns before any grid math, so its scroll, rows and scrollbar are never
        // drawn.
        if (prismaTabActive()) {
            // The Prisma Shop tab draws its own panel, not the catalog.
            prismaPanel.render(graphics, contentX + 2, contentY + 2,
                    contentW - 4, contentH - 4, mouseX, mouseY, delta, screenTime, appear);
            return;
        }
        // Backdrop layers come first, then the banner, and the tiles are drawn over them.
        if (nightTabActive()) {
            // Animated backdrop behind the night shop.
            GifLoop.NIGHTSHOP.renderCover(graphics, contentX + 2, contentY + 2,
                    contentW - 4, contentH - 4, screenTime, appear * NIGHT_GIF_ALPHA, NIGHT_GIF_ZOOM);
            SpaceBackdrop.render(graphics, contentX + 2, contentY + 2,
                    contentW - 4, contentH - 4, screenTime, appear);
            renderNightBanner(graphics, contentX + GRID_PADDING, contentY + GRID_PADDING,
                    contentW - GRID_PADDING * 2, appear);
        } else if (discountTabActive()) {
            CoinBackdrop.render(graphics, contentX + 2, contentY + 2,
                    contentW - 4, contentH - 4, screenTime, appear);
            renderDiscountBanner(graphics, contentX + GRID_PADDING, contentY + GRID_PADDING,
                    contentW - GRID_PADDING * 2, appear);
        }
        Grid g = grid();
        // Ceiling division: 17 rows in 6 columns need 3 grid rows.
        int rowCount = (rows.size() + g.columns() - 1) / g.columns();
        // Content height is rowCount·(tileH + gap) − gap. Three rows of 72 px with 7 px gaps make
        // 230 px, so a 200 px grid scrolls 30 px.
        float maxScroll = Math.max(0.0F, rowCount * (g.tileH() + gap()) - gap() - g.h());
        contentScroll.target(Math.max(0.0F, Math.min(maxScroll, contentScroll.target())));
        float scroll = contentScroll.update(delta);

        // Empty rows show the empty key once the catalog is ready, and the loading key before
        // that.
        if (rows.isEmpty()) {
            String empty = Component.m_237115_("gui.evtano"
                    + (ClientShopState.catalogReady() ? ".empty" : ".loading")).getString();
            drawScaledCentered(graphics, empty, g.x() + g.w() / 2, g.y() + g.h() / 2 - 4, 0.9F,
                    Theme.withAlpha(0xFF5F6684, appear));
            return;
        }

        // The clip starts below the banner, so scrolled tiles slide under it instead of over it.
        int clipTop = contentY + bannerReserve();
        UiRender.scissor(graphics, contentX, clipTop, contentW, contentH - bannerReserve());

        for (int i = 0; i < rows.size(); i++) {
            int column = i % g.columns();
            int rowIndex = i / g.columns();
            int tileX = g.x() + column * (g.tileW() + gap());
            int tileY = Math.round(g.y() - scroll + rowIndex * (g.tileH() + gap()));
            // Cull test against the full content rect. The scissor trims the rest.
            if (tileY + g.tileH() < contentY || tileY > contentY + contentH) {
                continue;
            }
            // The same bounds test as rowAt, so the hovered tile and the clicked tile agree.
            boolean hovered = mouseX >= tileX && mouseX < tileX + g.tileW()
                    && mouseY >= tileY && mouseY < tileY + g.tileH()
                    && mouseY >= contentY && mouseY < contentY + contentH;
            renderTile(graphics, rows.get(i), tileX, tileY, g.tileW(), g.tileH(),
                    hovered, delta, appear);
        }
        graphics.m_280618_();
        renderScrollbar(graphics, appear);
    }

    private void renderNightBanner(GuiGraphics graphics, int x, int y, int w, float appear) {
        int h = NIGHT_BANNER_HEIGHT;
        UiRender.glow(graphics, x, y, w, h, 9.0F, 6.0F, 0xFFFF3FD0, appear * 0.8F);
        UiRender.roundedRect(graphics, x, y, w, h, 9.0F, Theme.withAlpha(0x44FF3FD0, appear));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 9.0F, 1.0F,
                Theme.withAlpha(0x66FF3FD0, appear));
        SparkleField.render(graphics, x, y, w, h, 0x5EED, 0xFFFF3FD0, 0.9F, screenTime, appear);

        drawScaled(graphics, Component.m_237115_("gui.evtano.nightshop.headline").getString(),
                x + 10, y + 6, 0.9F, Theme.withAlpha(0xFFFF3FD0, appear), false);

        long ticks = ClientShopState.nightShopTicksLeft();
        String countdown = ticks < 0L
                ? Component.m_237115_("gui.evtano.nightshop.daily").getString()
                : Component.m_237110_("gui.evtano.nightshop.countdown", formatTicks(ticks)).getString();
        int textW = Math.round(f_96547_.m_92895_(countdown) * 0.75F);
        drawScaled(graphics, countdown, x + w - 10 - textW, y + 9, 0.75F,
                Theme.withAlpha(0xFF98A0BC, appear), false);
    }

    private void renderDiscountBanner(GuiGraphics graphics, int x, int y, int w, float appear) {
        int h = NIGHT_BANNER_HEIGHT;
        long discountTicks = ClientShopState.discountTicksLeft();
        UiRender.glow(graphics, x, y, w, h, 9.0F, 6.0F, 0xFFFFB03A, appear * 0.8F);
        UiRender.roundedRect(graphics, x, y, w, h, 9.0F, Theme.withAlpha(0xFFFFB03A, 0.16F * appear));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 9.0F, 1.0F,
                Theme.withAlpha(0xFFFFB03A, 0.7F * appear));

        drawScaled(graphics, Component.m_237115_("gui.evtano.discountshop.headline").getString(),
                x + 10, y + 6, 0.9F, Theme.withAlpha(0xFFFFB03A, appear), false);

        String countdown = discountTicks < 0L
                ? Component.m_237115_("gui.evtano.nightshop.daily").getString()
                : Component.m_237110_("gui.evtano.nightshop.countdown", formatTicks(discountTicks)).getString();
        int textW = Math.round(f_96547_.m_92895_(countdown) * 0.75F);
        drawScaled(graphics, countdown, x + w - 10 - textW, y + 9, 0.75F,
                Theme.withAlpha(0xFF98A0BC, appear), false);
    }

    private void renderTile(GuiGraphics graphics, Row row, int x, int y, int w, int h,
                            boolean hovered, float delta, float appear) {
        // The key is shared by the hover, bounce, reveal and hover-age maps, so each item keeps
        // its animations across row rebuilds.
        String key = "tile:" + row.id();
        float hover = Anim.easeOutCubic(hover(key, hovered, delta));
        // Click-bounce: a quick scale pulse that springs back, set on mouse-down.
        Anim.Smooth bounceValue = bounces.computeIfAbsent(key, mapKey -> new Anim.Smooth(0.0F, 0.07F));
        // Always targets 0. The click handler snaps it to 1, so each frame eases it back,
        // shrinking the tile by up to 6%.
        bounceValue.target(0.0F);
        float bounce = bounceValue.update(delta);
        // Only night rows can be hidden, until ClientShopState records them as revealed.
        boolean hidden = row.night() && !ClientShopState.isRevealed(row.id());
        // Reveal flip: the squash-scale sells the card-turn.
        float reveal;
        if (row.night()) {
            // A new flip starts at its final state, so tiles already revealed do not replay the
            // turn when first drawn.
            Anim.Smooth flip = reveals.computeIfAbsent(key,
                    mapKey -> new Anim.Smooth(hidden ? 0.0F : 1.0F, 0.11F));
            flip.target(hidden ? 0.0F : 1.0F);
            reveal = Anim.easeOutCubic(flip.update(delta));
        } else {
            reveal = 1.0F;
        }

        // Sell rows always count as affordable. Buy rows compare the live balance with the unit
        // price.
        boolean affordable = mode() == Mode.SELL || ClientShopState.balance() >= row.price();

        // Rarity drives the glow.
        int rarityFrame = 0;
        // Theme.rarityGlow turns the row's rarity score into a strength. A positive value also
        // enables sparkles.
        float glowStrength = Theme.rarityGlow(row.score());
        int accent = Theme.itemSlotColor(row.night());
        // The flip is a horizontal squash; below the half-turn the card back shows.
        float flipSquash = reveal < 1.0F ? Math.abs(reveal * 2.0F - 1.0F) : 1.0F;
        // The horizontal scale is also multiplied by |2·reveal − 1|, which reaches 0 edge-on at
        // reveal 0.5 (clamped to 0.02) and returns to 1. At reveal 0.25 the back shows at half
        // width.
        float scale = 1.0F + hover * 0.035F - bounce * 0.06F;
        // wiggleDecay falls from 1 to 0 over about 0.45 s (1/2.2) of continuous hover, so a tile
        // only shakes briefly on entry.
        float wiggleDecay = Math.max(0.0F, 1.0F - hoverAge(key, hovered, delta) * 2.2F);
        float wiggle = hovered ? (float) Math.sin(screenTime * 26.0F) * 2.6F * wiggleDecay * hover : 0.0F;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + w / 2.0F, y + h / 2.0F, 0.0F);
        // The 0.02 floor keeps the horizontal scale from reaching zero at the edge-on point.
        graphics.m_280168_().m_85841_(scale * Math.max(0.02F, flipSquash), scale, 1.0F);
        if (Math.abs(wiggle) > 0.01F) {
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(wiggle));
        }
        graphics.m_280168_().m_252880_(-(x + w / 2.0F), -(y + h / 2.0F), 0.0F);

        // Card back face (until the flip passes its edge-on point).
        if (reveal < 0.5F) {
            // The back face returns early after popping the pose. Every exit from this method must
            // pop the pose once.
            renderTileBack(graphics, x, y, w, h, hover, appear);
            graphics.m_280168_().m_85849_();
            return;
        }

        // Sold-out offers are out of the day's stock: fade the whole card.
        float dim = row.sold() ? 0.35F : 1.0F;
        // appear is multiplied down for sold rows. The sold stamp divides it back, so the stamp
        // stays at full strength.
        appear *= dim;

        if (hover > 0.01F) {
            UiRender.shadow(graphics, x, y, w, h, 9.0F, 6.0F,
                    Theme.withAlpha(0xFF000000, hover * 0.5F * appear));
        }
        int haloColor = rarityFrame != 0 ? rarityFrame : accent;
        // The halo takes the stronger of rarity and hover. Night rows never go below 0.45.
        float halo = Math.max(glowStrength * 0.55F, hover * 0.8F);
        if (row.night()) {
            halo = Math.max(halo, 0.45F); // night specials always announce themselves
        }
        UiRender.glow(graphics, x, y, w, h, 9.0F, 7.0F, haloColor, halo * appear);

        // Night rows get the dark plate and animated border. Others get a flat fill whose outline
        // brightens with hover.
        if (row.night()) {
            renderNightPlate(graphics, x, y, w, h, hover, appear);
        } else {
            UiRender.roundedRect(graphics, x, y, w, h, 9.0F,
                    Theme.withAlpha(Theme.lerp(0x16FFFFFF, 0x2CFFFFFF, hover), appear));
            int border = rarityFrame != 0
                    ? Theme.withAlpha(rarityFrame, (0.5F + hover * 0.5F) * appear)
                    : Theme.withAlpha(Theme.lerp(0x1AFFFFFF, 0x50FFFFFF, hover), appear);
            UiRender.roundedRectOutline(graphics, x, y, w, h, 9.0F, 1.0F, border);
        }

        // Origin badge: where a search result comes from.
        if (!row.origin().isEmpty()) {
            renderOriginBadge(graphics, x + 3, y + 3, w - 6, row, appear);
        }

        // Below 68 px wide the name is hidden and the well, coin and badge shrink.
        boolean compact = w < 68;
        // The initial well size is a fraction of tile height. For night rows it is then clamped
        // below.
        int wellSize = Math.round(h * (row.night()
                ? (compact ? NIGHT_WELL_FRACTION_COMPACT : NIGHT_WELL_FRACTION)
                : (compact ? 0.52F : 0.44F)));
        int wellY;
        int wellX;
        if (row.night()) {
            // Fixed regions: the well on top, then the name, then the price badge at the bottom.
            int badgeSpace = (compact ? 10 : 12) + (compact ? 3 : 6);
            // Compact night tiles give no room to the name, since names are not drawn on compact
            // tiles.
            int nameSpace = compact ? 0 : NIGHT_NAME_ROOM;
            wellY = y + NIGHT_WELL_TOP;
            int roomForWell = h - NIGHT_WELL_TOP - nameSpace - NIGHT_WELL_GAP - badgeSpace;
            // NIGHT_WELL_MIN wins over the leftover room, so very short tiles keep a 16 px well.
            wellSize = Math.max(NIGHT_WELL_MIN, Math.min(wellSize, roomForWell));
            wellX = x + Math.round((w - wellSize) / 2.0F);
        } else {
            // Regular wells are centred horizontally and sit 4 or 7 px from the top.
            wellX = x + (w - wellSize) / 2;
            wellY = y + (compact ? 4 : 7);
        }
        if (row.night()) {
            // Night well: drop shadow, dark gradient, accent outline and an inner shade.
            UiRender.shadow(graphics, wellX, wellY, wellSize, wellSize, WELL_RADIUS, 4.0F,
                    Theme.withAlpha(0xFF000000, 0.7F * appear));
            UiRender.roundedRectGradient(graphics, wellX, wellY, wellSize, wellSize, WELL_RADIUS,
                    Theme.withAlpha(0xFF120A1E, 0.94F * appear),
                    Theme.withAlpha(0xFF07030D, 0.94F * appear));
            UiRender.roundedRectOutline(graphics, wellX, wellY, wellSize, wellSize, WELL_RADIUS,
                    1.0F, Theme.withAlpha(accent, 0.55F * appear));
            UiRender.glow(graphics, wellX + wellSize * 0.18F, wellY + wellSize * 0.18F,
                    wellSize * 0.64F, wellSize * 0.64F, wellSize * 0.32F, wellSize * 0.22F,
                    0xFF000000, 0.55F * appear);
        } else {
            UiRender.roundedRect(graphics, wellX, wellY, wellSize, wellSize, WELL_RADIUS,
                    Theme.withAlpha(0x30000000, appear));
        }
        // The 16 px item is scaled to 78% of the well. A 56 px well gives 56/16·0.78 ≈ 2.73.
        float iconScale = wellSize / 16.0F * 0.78F;
        boolean specialTab = nightTabActive() || discountTabActive();
        // hashCode % 360 can be negative, hence the abs. The phase offsets each item's spin so
        // tiles do not turn in lockstep.
        float phase = Math.abs(row.id().hashCode() % 360);
        float spin = specialTab ? (screenTime * ICON_SPIN_SPEED + phase) % 360.0F : 0.0F;
        UiRender.spinningItem(graphics, row.stack(), wellX + wellSize / 2.0F,
                wellY + wellSize / 2.0F, iconScale, spin);

        // Sparkles cover the upper 62% of the tile and are seeded per item, so each tile's pattern
        // stays stable.
        if (glowStrength > 0.0F) {
            SparkleField.render(graphics, x + 2, y + 2, w - 4, h * 0.62F,
                    SparkleField.seedFor(row.id()),
                    rarityFrame != 0 ? rarityFrame : 0xFF2BE7FF,
                    glowStrength, screenTime, appear);
        }

        // The name sits 5 px under the well and greys out when the row is unaffordable.
        if (!compact) {
            int nameY = wellY + wellSize + 5;
            drawScaledCentered(graphics, trim(row.name(), w - 8), x + w / 2.0F, nameY, 0.7F,
                    Theme.withAlpha(affordable ? 0xFFF4F6FF : 0xFF5F6684, appear));
        }

        // coin + price badge; special-tab price text counts up from 0 (0.5s).
        long shownPrice = specialTab
                ? Math.round(row.price() * countUpFactor()) : row.price();
        // Both the counting and the final price go through Money.compact, so the badge text
        // matches its final width once the count-up ends.
        String priceText = Money.compact(shownPrice);
        float coinSize = compact ? COIN_SIZE_COMPACT : COIN_SIZE;
        float priceTextW = f_96547_.m_92895_(priceText) * PRICE_SCALE;
        // Size the badge for the final price so it does not grow during the count-up.
        float widestTextW = f_96547_.m_92895_(Money.compact(row.price())) * PRICE_SCALE;
        // The badge height follows compact, as does its distance from the bottom edge.
        int badgeH = compact ? 10 : 12;
        // Width = coin + gap + final price text + 2·BADGE_PAD, capped at w − 8. A 30 px text with
        // an 8 px coin gives 8 + 3 + 30 + 10 = 51.
        int badgeW = Math.min(w - 8, Math.round(coinSize + COIN_GAP + widestTextW)
                + BADGE_PAD * 2);
        int badgeX = x + (w - badgeW) / 2;
        // Discount tiles lift the badge 7 px, leaving room for the stock bar below it.
        int badgeY = y + h - badgeH - (discountTabActive() ? 7 : (compact ? 3 : 6));
        // Sell tags use the sell colour; buy tags turn red when unaffordable.
        int badgeColor = mode() == Mode.SELL ? 0xFF6BFF4A : affordable ? accent : 0xFFFF4B6B;
        // Buy badges turn red when unaffordable, so the glow, fill and outline all share that
        // colour.
        UiRender.glow(graphics, badgeX, badgeY, badgeW, badgeH, 999.0F, 3.5F,
                badgeColor, appear * (0.45F + hover * 0.55F));
        UiRender.roundedRect(graphics, badgeX, badgeY, badgeW, badgeH, 999.0F,
                Theme.withAlpha(badgeColor, 0.16F * appear));
        UiRender.roundedRectOutline(graphics, badgeX, badgeY, badgeW, badgeH, 999.0F,
                1.0F, Theme.withAlpha(badgeColor, 0.65F * appear));
        // Shrink the price text until it fits the badge.
        float priceScale = PRICE_SCALE;
        float room = badgeW - BADGE_PAD * 2.0F - coinSize - COIN_GAP;
        // Shrinks in 0.02 steps, stopping around 0.42. A 60 px price in 40 px of room stops at
        // 0.66 after 7 steps, the first scale where 60·scale fits.
        while (priceScale > 0.42F && f_96547_.m_92895_(priceText) * priceScale > room) {
            priceScale -= 0.02F;
        }
        // Remeasured at the final scale so the coin and text stay centred together.
        priceTextW = f_96547_.m_92895_(priceText) * priceScale;
        float innerW = coinSize + COIN_GAP + priceTextW;
        float innerX = badgeX + (badgeW - innerW) / 2.0F;
        CoinIcon.draw(graphics, innerX, badgeY + (badgeH - coinSize) / 2.0F, coinSize, appear);
        float priceTextX = innerX + coinSize + COIN_GAP;
        // Centre the text vertically at its final scale.
        float priceTextY = badgeY + (badgeH - 9.0F * priceScale) / 2.0F;
        // Only special tabs get the shimmer, matching the count-up that is also limited to them.
        if (specialTab) {
            drawShimmerText(graphics, priceText, priceTextX, priceTextY, priceScale,
                    badgeColor, 0xFFFFFFFF, appear); // shine sweep
        } else {
            drawScaled(graphics, priceText, priceTextX, priceTextY, priceScale,
                    Theme.withAlpha(badgeColor, appear), false);
        }

        // Sold-out stamp.
        if (row.sold()) {
            // The stamp is centred on the tile, 0.8 scale text in a pill 12 px wider than the
            // text.
            String label = Component.m_237115_("gui.evtano.nightshop.sold").getString();
            int lw = Math.round(f_96547_.m_92895_(label) * 0.8F) + 12;
            UiRender.roundedRect(graphics, x + (w - lw) / 2.0F, y + h / 2.0F - 6.0F, lw, 13.0F,
                    999.0F, Theme.withAlpha(0xE0000000, appear / dim));
            drawScaledCentered(graphics, label, x + w / 2.0F, y + h / 2.0F - 2.0F, 0.8F,
                    Theme.withAlpha(0xFFFF4B6B, appear / dim));
        }

        // Discount corner badge, percent pill and remaining-stock bar.
        if (discountTabActive() && row.discountPercent() >= 0) {
            // The corner badge is drawn 3 px outside the tile's top-left corner, so it overhangs
            // the card.
            int badgeSize = compact ? 26 : 30;
            DiscountBadge.draw(graphics, x - 3, y - 3, badgeSize, appear);
            String pct = "-" + row.discountPercent() + "%";
            float pctScale = compact ? 0.72F : 0.8F;
            float textW = f_96547_.m_92895_(pct) * pctScale;
            float pillW = textW + 8.0F;
            float pillH = compact ? 10.0F : 11.0F;
            float pillX = x + w - pillW - 2.0F;
            float pillY = y + 2.0F;
            UiRender.glow(graphics, pillX, pillY, pillW, pillH, 999.0F, 3.5F, 0xFFFFB03A,
                    appear * (0.7F + hover * 0.3F));
            UiRender.roundedRect(graphics, pillX, pillY, pillW, pillH, 999.0F,
                    Theme.withAlpha(0xE0140C02, appear));
            UiRender.roundedRectOutline(graphics, pillX, pillY, pillW, pillH, 999.0F, 1.0F,
                    Theme.withAlpha(0xFFFFB03A, appear));
            // A dark copy offset by 0.6/0.6 px acts as a drop shadow under the percent text.
            drawScaledCentered(graphics, pct, pillX + pillW / 2.0F + 0.6F, pillY + 2.6F, pctScale,
                    Theme.withAlpha(0xFF000000, appear * 0.75F));
            drawScaledCentered(graphics, pct, pillX + pillW / 2.0F, pillY + 2.0F, pctScale,
                    Theme.withAlpha(0xFFFFB03A, appear));
            if (row.remaining() >= 0) {
                float barW = w - 8.0F;
                // The bar is full at 10 or more left, so 4 left fills 40%. Negative stock means no
                // limit, and no bar is drawn.
                float filled = barW * Anim.clamp01(row.remaining() / 10.0F);
                UiRender.roundedRect(graphics, x + 4, y + h - 3.5F, barW, 2.0F, 1.0F,
                        Theme.withAlpha(0x40000000, appear));
                if (filled > 1.0F) {
                    UiRender.roundedRect(graphics, x + 4, y + h - 3.5F, filled, 2.0F, 1.0F,
                            Theme.withAlpha(row.remaining() > 0 ? 0xFFFFB03A : 0xFFFF4B6B, appear));
                }
            }
        }

        // Discount tiles skip the corner badges below.
        if (discountTabActive()) {
            // Pops before returning so discount tiles skip the night and owned badges without
            // unbalancing the pose.
            graphics.m_280168_().m_85849_();
            return;
        }

        // Night discount or owned-count corner badge.
        if (row.night() && row.discountPercent() > 0) {
            // The night discount badge takes precedence. Only one top-right badge is drawn per
            // tile, and the owned count shows only when no night discount applies.
            String badge = "-" + row.discountPercent() + "%";
            int bw = Math.round(f_96547_.m_92895_(badge) * 0.7F) + 7;
            UiRender.roundedRect(graphics, x + w - bw - 4, y + 4, bw, 10.0F, 999.0F,
                    Theme.withAlpha(0xFFFF3FD0, 0.85F * appear));
            drawScaledCentered(graphics, badge, x + w - bw / 2.0F - 4.0F, y + 6.5F, 0.7F,
                    Theme.withAlpha(0xFF07121A, appear));
        } else if (row.owned() > 0) {
            String badge = "x" + row.owned();
            int bw = Math.round(f_96547_.m_92895_(badge) * 0.7F) + 7;
            UiRender.roundedRect(graphics, x + w - bw - 4, y + 4, bw, 10.0F, 999.0F,
                    Theme.withAlpha(0x33FFFFFF, appear * (0.5F + hover * 0.5F)));
            drawScaledCentered(graphics, badge, x + w - bw / 2.0F - 4.0F, y + 6.5F, 0.7F,
                    Theme.withAlpha(0xFF98A0BC, appear));
        }
        graphics.m_280168_().m_85849_();
    }

    /** Scrollbar geometry, or null when nothing scrolls. */
    private Scrollbar scrollbar() {
        // Repeats renderContent's maxScroll. It returns null at 0.5 px or less, so a rounding
        // sliver shows no bar.
        Grid g = grid();
        int rowCount = (rows.size() + g.columns() - 1) / g.columns();
        float maxScroll = Math.max(0.0F,
                rowCount * (g.tileH() + gap()) - gap() - g.h());
        if (maxScroll <= 0.5F) {
            return null;
        }
        int trackX = contentX + contentW - 4;
        int trackY = contentY + 6;
        int trackH = contentH - 12;
        // The thumb's share of the track is the visible share of the content. With a 200 px grid,
        // 100 px to scroll and a 188 px track, it is 188·0.667 ≈ 125 px, and never under 16.
        float ratio = g.h() / (g.h() + maxScroll);
        int thumbH = Math.max(16, Math.round(trackH * ratio));
        float scroll = contentScroll.value();
        // The thumb position follows the animated scroll value, not its target, so it glides with
        // the content.
        int thumbY = trackY + Math.round((trackH - thumbH) * (maxScroll <= 0.0F ? 0.0F : scroll / maxScroll));
        return new Scrollbar(trackX, trackY, trackH, thumbY, thumbH, maxScroll);
    }

    /** Night tile body: dark gradient, faint top sheen, animated border. */
    private void renderNightPlate(GuiGraphics graphics, int x, int y, int w, int h,
                                  float hover, float appear) {
        // Near-opaque body that firms slightly with hover, plus a top sheen over 38% of the
        // height.
        float solid = 0.90F + hover * 0.05F;
        UiRender.roundedRectGradient(graphics, x, y, w, h, 9.0F,
                Theme.withAlpha(0xFF1B1030, solid * appear),
                Theme.withAlpha(0xFF0A0518, solid * appear));
        UiRender.roundedRectGradient(graphics, x + 1, y + 1, w - 2, h * 0.38F, 9.0F,
                Theme.withAlpha(0xFFFFFFFF, 0.07F * appear),
                Theme.withAlpha(0xFFFFFFFF, 0.0F));
        renderNightBorder(graphics, x, y, w, h, appear);
    }

    /** Pulsing glow and layered outlines, plus a travelling shine. */
    private void renderNightBorder(GuiGraphics graphics, int x, int y, int w, int h, float appear) {
        if (w <= 0 || h <= 0 || appear <= 0.01F) {
            return;
        }
        // The same pulse formula as BORDER_PULSE_MIN's comment; it is shared by the glow rings,
        // strokes and shine.
        float pulse = BORDER_PULSE_MIN
                + (1.0F - BORDER_PULSE_MIN)
                * (0.5F + 0.5F * (float) Math.sin(screenTime * BORDER_PULSE_RATE));

        // Outer glow rings fade with distance.
        for (int ring = BORDER_GLOW_RINGS; ring >= 1; ring--) {
            float spread = ring * BORDER_GLOW_STEP;
            // The innermost ring gets falloff 1. Each further ring loses 1/BORDER_GLOW_RINGS
            // before squaring.
            float falloff = 1.0F - (ring - 1) / (float) BORDER_GLOW_RINGS;
            UiRender.roundedRectOutline(graphics, x - spread, y - spread,
                    w + spread * 2.0F, h + spread * 2.0F, 9.0F + spread, BORDER_GLOW_WEIGHT,
                    Theme.withAlpha(0xFFB44BFF, falloff * falloff * BORDER_GLOW_ALPHA * pulse * appear));
        }

        // Draws three strokes: a soft inner band in the shine colour, the main accent line, then a
        // thinner light core on top.
        UiRender.roundedRectOutline(graphics, x + 1, y + 1, w - 2, h - 2,
                8.0F, 3.2F, Theme.withAlpha(
                        BORDER_SHINE_COLOUR, 0.22F * pulse * appear));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 9.0F,
                BORDER_WEIGHT, Theme.withAlpha(0xFFB44BFF, (0.75F + 0.25F * pulse) * appear));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 9.0F,
                BORDER_WEIGHT * 0.45F, Theme.withAlpha(BORDER_CORE, (0.55F + 0.45F * pulse) * appear));

        renderBorderShine(graphics, x, y, w, h, pulse, appear);
    }

    /** A bright segment travelling along the tile's straight edges, with a white core at its peak. */
    private void renderBorderShine(GuiGraphics graphics, int x, int y, int w, int h,
                                   float pulse, float appear) {
        // Only the straight runs between the 9 px corners are walked, so the perimeter is 2·(w −
        // 18 + h − 18). A 94x96 tile gives 2·(76 + 78) = 308 px.
        float r = 9.0F;
        float runX = w - r * 2.0F;
        float runY = h - r * 2.0F;
        // Tiles too small for a 2 px straight run get no shine.
        if (runX <= 2.0F || runY <= 2.0F) {
            return;
        }
        float perimeter = (runX + runY) * 2.0F;
        // The head advances one full perimeter every BORDER_SHINE_PERIOD seconds.
        float head = ((screenTime / BORDER_SHINE_PERIOD) % 1.0F) * perimeter;
        // On a 308 px perimeter the half-length is max(6, 55.4) = 55.4 px and the step is 5.5 px.
        float half = Math.max(6.0F, perimeter * BORDER_SHINE_LENGTH);
        float thickness = BORDER_SHINE_THICKNESS * 1.6F;
        // About ten steps per half-length, never under 2 px.
        float step = Math.max(2.0F, half / 10.0F);

        for (float at = 0.0F; at < perimeter; at += step) {
            // The distance wraps around the loop, so the band crosses the start point without a
            // gap.
            float d = Math.abs(at - head);
            d = Math.min(d, perimeter - d);
            if (d > half) {
                continue;
            }
            // lit falls linearly to 0 at the band's end. Squaring it concentrates brightness near
            // the head, and faint steps under 0.02 alpha are skipped.
            float lit = 1.0F - d / half;
            float alpha = lit * lit * BORDER_SHINE_ALPHA * pulse * appear;
            if (alpha <= 0.02F) {
                continue;
            }
            // The last step is shortened so it never runs past the perimeter.
            float len = Math.min(step, perimeter - at);
            int colour = Theme.withAlpha(BORDER_SHINE_COLOUR, alpha);
            float halo = BORDER_SHINE_HALO * lit;
            boolean hot = lit > BORDER_SHINE_CORE_FROM;
            float coreT = thickness * 0.4F;
            int core = hot ? Theme.withAlpha(0xFFFFFFFF,
                    (lit - BORDER_SHINE_CORE_FROM)
                            / (1.0F - BORDER_SHINE_CORE_FROM) * 0.9F * appear) : 0;

            // The path runs clockwise: top edge left to right, right edge down, bottom edge right
            // to left, left edge up.
            if (at < runX) {
                float sx = x + r + at;
                UiRender.glow(graphics, sx, y - thickness / 2.0F, len, thickness,
                        thickness / 2.0F, halo, BORDER_SHINE_COLOUR, alpha * 0.8F);
                UiRender.roundedRect(graphics, sx, y - thickness / 2.0F, len, thickness,
                        thickness / 2.0F, colour);
                if (hot) {
                    UiRender.roundedRect(graphics, sx, y - coreT / 2.0F, len, coreT,
                            coreT / 2.0F, core);
                }
            } else if (at < runX + runY) {
                float sy = y + r + (at - runX);
                UiRender.glow(graphics, x + w - thickness / 2.0F, sy, thickness, len,
                        thickness / 2.0F, halo, BORDER_SHINE_COLOUR, alpha * 0.8F);
                UiRender.roundedRect(graphics, x + w - thickness / 2.0F, sy, thickness, len,
                        thickness / 2.0F, colour);
                if (hot) {
                    UiRender.roundedRect(graphics, x + w - coreT / 2.0F, sy, coreT, len,
                            coreT / 2.0F, core);
                }
            } else if (at < runX * 2.0F + runY) {
                float back = at - runX - runY;
                // On the reversed edges the segment's start subtracts len, so it ends where the
                // path position is.
                float sx = x + w - r - back - len;
                UiRender.glow(graphics, sx, y + h - thickness / 2.0F, len, thickness,
                        thickness / 2.0F, halo, BORDER_SHINE_COLOUR, alpha * 0.8F);
                UiRender.roundedRect(graphics, sx, y + h - thickness / 2.0F, len, thickness,
                        thickness / 2.0F, colour);
                if (hot) {
                    UiRender.roundedRect(graphics, sx, y + h - coreT / 2.0F, len, coreT,
                            coreT / 2.0F, core);
                }
            } else {
                float back = at - runX * 2.0F - runY;
                float sy = y + h - r - back - len;
                UiRender.glow(graphics, x - thickness / 2.0F, sy, thickness, len,
                        thickness / 2.0F, halo, BORDER_SHINE_COLOUR, alpha * 0.8F);
                UiRender.roundedRect(graphics, x - thickness / 2.0F, sy, thickness, len,
                        thickness / 2.0F, colour);
                if (hot) {
                    UiRender.roundedRect(graphics, x - coreT / 2.0F, sy, coreT, len,
                            coreT / 2.0F, core);
                }
            }
        }
    }

    /** Back face of an unrevealed night tile. */
    private void renderTileBack(GuiGraphics graphics, int x, int y, int w, int h,
                                float hover, float appear) {
        // Shares the night border with revealed tiles, so the flip changes only the face.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 9.0F,
                Theme.withAlpha(0xFF241038, appear), Theme.withAlpha(0xFF120720, appear));
        renderNightBorder(graphics, x, y, w, h, appear);
        // The seed comes from the tile size, so every card back of one size sparkles the same.
        SparkleField.render(graphics, x + 3, y + 3, w - 6, h - 6,
                SparkleField.seedFor(w * 31 + h), 0xFFFF3FD0, 0.7F, screenTime, appear);

        graphics.m_280168_().m_85836_();
        // A large "?" at 2.2 scale, slightly above centre, with a reveal hint near the bottom.
        graphics.m_280168_().m_252880_(x + w / 2.0F, y + h / 2.0F - 4.0F, 0.0F);
        graphics.m_280168_().m_85841_(2.2F, 2.2F, 1.0F);
        graphics.m_280056_(f_96547_, "?", -3, -4, Theme.withAlpha(0xFFFF3FD0, appear), false);
        graphics.m_280168_().m_85849_();

        String hint = Component.m_237115_("gui.evtano.nightshop.reveal").getString();
        drawScaledCentered(graphics, hint, x + w / 2.0F, y + h - 14, 0.65F,
                Theme.withAlpha(0xFF98A0BC, appear * (0.5F + hover * 0.5F)));
    }

    /**
     * Drawn after the tile clip is popped, so the bar is never clipped.
     */
    private void renderScrollbar(GuiGraphics graphics, float appear) {
        Scrollbar bar = scrollbar();
        if (bar == null) {
            return;
        }
        boolean active = scrollDragging;
        UiRender.roundedRect(graphics, bar.trackX(), bar.trackY(), 2.0F, bar.trackH(),
                1.0F, Theme.withAlpha(0x18FFFFFF, appear));
        // The thumb widens from 2 to 4 px while dragging, centred on the 2 px track.
        float thumbW = active ? 4.0F : 2.0F;
        float thumbX = bar.trackX() - (thumbW - 2.0F) / 2.0F;
        if (active) {
            UiRender.glow(graphics, thumbX, bar.thumbY(), thumbW, bar.thumbH(),
                    2.0F, 3.0F, sectionAccent(), appear * 0.8F);
        }
        UiRender.roundedRect(graphics, thumbX, bar.thumbY(), thumbW, bar.thumbH(),
                thumbW / 2.0F, Theme.withAlpha(sectionAccent(), (active ? 1.0F : 0.7F) * appear));
    }

    // --- Footer ----------------------------------------------------------

    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY, float appear) {
        // The footer band is 38 px tall. m_6375_ and m_7856_ use the same height.
        int footerY = panelY + panelH - 38;
        graphics.m_280509_(contentX, footerY, panelX + panelW - 1, footerY + 1,
                Theme.withAlpha(0x18FFFFFF, appear));

        int segW = SEG_W;
        int segH = 20;
        int segX = contentX + GRID_PADDING;
        int segY = footerY + (38 - segH) / 2;
        // The hit rect matches the drawn pill exactly, and the click handler rebuilds it from the
        // same numbers.
        boolean sellHovered = mouseX >= segX && mouseX < segX + segW
                && mouseY >= segY && mouseY < segY + segH;
        boolean sellActive = mode() == Mode.SELL;
        int labelColor = sellActive ? 0xFF6BFF4A : 0xFF5F6684;
        UiRender.roundedRect(graphics, segX, segY, segW, segH, 999.0F, Theme.withAlpha(0x2A000000, appear));
        if (sellActive || sellHovered) {
            UiRender.glow(graphics, segX, segY, segW, segH, 999.0F, 4.0F,
                    0xFF6BFF4A, appear * (sellActive ? 0.7F : 0.4F));
            UiRender.roundedRect(graphics, segX, segY, segW, segH, 999.0F,
                    Theme.withAlpha(0xFF6BFF4A, (sellActive ? 0.24F : 0.12F) * appear));
        }
        UiRender.roundedRectOutline(graphics, segX, segY, segW, segH, 999.0F, 1.0F,
                Theme.withAlpha(sellActive ? 0xFF6BFF4A : 0x44FFFFFF, (sellActive ? 0.7F : 1.0F) * appear));
        drawScaledCentered(graphics, Component.m_237115_("gui.evtano.mode.sell").getString(),
                segX + segW / 2.0F, segY + 7, 0.85F, Theme.withAlpha(sellActive ? 0xFF6BFF4A : labelColor, appear));

        // Amount options — the active pill is accented cyan.
        int optionW = 26;
        int optionsX = amountOptionsX();
        for (int i = 0; i < AMOUNT_OPTIONS.length; i++) {
            // The pill pitch is 26 px, but each pill is drawn 23 px wide, leaving a 3 px gap.
            int ox = optionsX + i * optionW;
            boolean selected = i == amountIndex;
            boolean hovered = mouseX >= ox && mouseX < ox + optionW - 2
                    && mouseY >= segY && mouseY < segY + segH;
            if (selected) {
                UiRender.glow(graphics, ox, segY, optionW - 3, segH, 9.0F, 3.5F, 0xFF2BE7FF, appear * 0.6F);
                UiRender.roundedRect(graphics, ox, segY, optionW - 3, segH, 9.0F, Theme.withAlpha(0x242BE7FF, appear));
                UiRender.roundedRectOutline(graphics, ox, segY, optionW - 3, segH, 9.0F, 1.0F, Theme.withAlpha(0x662BE7FF, appear));
            } else if (hovered) {
                UiRender.roundedRect(graphics, ox, segY, optionW - 3, segH, 9.0F, Theme.withAlpha(0x16FFFFFF, appear));
            }
            // AMOUNT_MAX is shown as the localized max label. Other options show their number.
            String label = AMOUNT_OPTIONS[i] == AMOUNT_MAX
                    ? Component.m_237115_("gui.evtano.amount.max").getString()
                    : String.valueOf(AMOUNT_OPTIONS[i]);
            drawScaledCentered(graphics, label, ox + (optionW - 3) / 2.0F, segY + 7, 0.85F,
                    Theme.withAlpha(selected ? 0xFF2BE7FF : 0xFF98A0BC, appear));
        }

        // Admin-only edit toggle.
        if (ClientShopState.isAdmin()) {
            // Only admins see it, placed 8 px left of the amount pills. The click handler
            // recomputes the same rect.
            int editW = 46;
            int editX = optionsX - editW - 8;
            boolean editHovered = mouseX >= editX && mouseX < editX + editW
                    && mouseY >= segY && mouseY < segY + segH;
            int editColor = editMode ? 0xFFFFB03A : 0xFF98A0BC;
            if (editMode) {
                UiRender.glow(graphics, editX, segY, editW, segH, 999.0F, 4.0F, 0xFFFFB03A, appear * 0.8F);
            }
            UiRender.roundedRect(graphics, editX, segY, editW, segH, 999.0F,
                    Theme.withAlpha(editMode ? 0xFFFFB03A : 0x16FFFFFF, appear * (editMode ? 0.25F : editHovered ? 0.9F : 0.5F)));
            UiRender.roundedRectOutline(graphics, editX, segY, editW, segH, 999.0F, 1.0F, Theme.withAlpha(editColor, appear * 0.7F));
            drawScaledCentered(graphics, Component.m_237115_("gui.evtano.admin.edit").getString(),
                    editX + editW / 2.0F, segY + 7, 0.8F, Theme.withAlpha(editColor, appear));
        }

        // Hint text in the middle gap.
        String hint = Component.m_237115_("gui.evtano.hint").getString();
        // The hint is shown only if it fits between the sell button and the amount pills with 6 px
        // to spare.
        int hintX = segX + segW + 10;
        if (hintX + Math.round(f_96547_.m_92895_(hint) * 0.7F) < optionsX - 6) {
            drawScaled(graphics, hint, hintX, segY + 8, 0.7F, Theme.withAlpha(0xFF5F6684, appear), false);
        }
    }

    private int amountOptionsX() {
        // Four options at 26 px make 104 px, ending 14 px inside the panel's right edge. Render
        // and click handling both use this.
        return panelX + panelW - 14 - AMOUNT_OPTIONS.length * 26;
    }

    /** Shown while edit mode is on. */
    private void renderEditBanner(GuiGraphics graphics, float appear) {
        // Overlays the header near the panel top at full panel width.
        int h = 18;
        int y = panelY + 6;
        UiRender.glow(graphics, panelX, y, panelW, h, 999.0F, 5.0F, 0xFFFFB03A, appear);
        UiRender.roundedRect(graphics, panelX, y, panelW, h, 999.0F, Theme.withAlpha(0xFFFFB03A, 0.22F * appear));
        UiRender.roundedRectOutline(graphics, panelX, y, panelW, h, 999.0F, 1.0F, Theme.withAlpha(0xFFFFB03A, 0.9F * appear));
        // Before a tile is picked it shows the hint. Afterwards it shows the item's path and the
        // typed digits, or "_" while empty.
        String label = editingItem == null
                ? Component.m_237115_("gui.evtano.admin.edit_hint").getString()
                : Component.m_237110_("gui.evtano.admin.edit_active",
                        editingItem.m_135815_(), editBuffer.isEmpty() ? "_" : editBuffer).getString();
        drawScaledCentered(graphics, label, panelX + panelW / 2.0F, y + 5, 0.85F,
                Theme.withAlpha(0xFFFFB03A, appear));
    }

    /** Newest below, ~2.6s lifetime, fade at the tail. */
    private void renderToasts(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        // Expired toasts are dropped here in render, so this is the only place the 2.6 s lifetime
        // applies.
        toasts.removeIf(old -> now - old.created() > 2600L);
        // The newest toast sits 26 px above the content bottom. Each older one stacks 24 px
        // higher.
        int y = contentY + contentH - 26;
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast toast = toasts.get(i);
            // Age runs from 0 to 1 over 2.6 s: fade in over the first 10% (0.26 s), hold until
            // 80%, then fade out over the last 20%. At 1.3 s alpha is 1.
            float age = (now - toast.created()) / 2600.0F;
            float alpha = age < 0.1F ? Anim.easeOutCubic(age / 0.1F)
                    : age > 0.8F ? 1.0F - Anim.easeOutCubic((age - 0.8F) / 0.2F) : 1.0F;
            // New toasts also rise 6 px into place during the first 12% of their life.
            float rise = (1.0F - Anim.easeOutCubic(Math.min(1.0F, age / 0.12F))) * 6.0F;

            String text = toast.text().getString();
            int w = f_96547_.m_92895_(text) + 24;
            int h = 20;
            int x = panelX + (panelW - w) / 2;
            int ty = Math.round(y + rise);
            int color = toast.positive() ? 0xFF6BFF4A : 0xFFFF4B6B;
            UiRender.glow(graphics, x, ty, w, h, 999.0F, 5.0F, color, alpha * 0.8F);
            UiRender.roundedRect(graphics, x, ty, w, h, 999.0F, Theme.withAlpha(0xF2141828, alpha));
            UiRender.roundedRectOutline(graphics, x, ty, w, h, 999.0F, 1.0F, Theme.withAlpha(color, alpha * 0.7F));
            UiRender.roundedRect(graphics, x + 9, ty + 8, 4.0F, 4.0F, 2.0F, Theme.withAlpha(color, alpha));
            graphics.m_280056_(f_96547_, text, x + 18, ty + 6, Theme.withAlpha(0xFFF4F6FF, alpha), false);
            y -= h + 4;
        }
    }

    /** Hit-testing subtracts {@code lift}, the entrance translation. */
    private void renderHoverTooltip(GuiGraphics graphics, int mouseX, int mouseY, float lift) {
        // Shows nothing over banners, gaps or empty slots, since rowAt returns null there.
        Row row = rowAt(mouseX, mouseY - lift);
        if (row == null) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(row.stack().m_41786_());
        lines.add(Component.m_237113_(row.id().toString()).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237119_());
        // In SELL mode, price is the sell unit price and owned is the sellable count.
        if (mode() == Mode.SELL) {
            lines.add(Component.m_237110_("gui.evtano.tooltip.sell", formatMoney(row.price()))
                    .m_130940_(ChatFormatting.GREEN));
            lines.add(Component.m_237110_("gui.evtano.owned", row.owned()).m_130940_(ChatFormatting.GRAY));
        } else {
            lines.add(Component.m_237110_("gui.evtano.tooltip.buy", formatMoney(row.price()))
                    .m_130940_(ChatFormatting.AQUA));
            // Night and discount rows carry the regular price instead of a sell price.
            if (row.altPrice() > 0L && !row.night() && row.remaining() < 0) {
                lines.add(Component.m_237110_("gui.evtano.tooltip.sell", formatMoney(row.altPrice()))
                        .m_130940_(ChatFormatting.GRAY));
            }
            // Night and discount rows show altPrice as the regular price. Catalog rows show it as
            // the sell price instead.
            if (row.night() || row.remaining() >= 0) {
                lines.add(Component.m_237110_("gui.evtano.tooltip.regular", formatMoney(row.altPrice()))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        // The stock line turns red when none are left.
        if (discountTabActive() && row.remaining() >= 0) {
            lines.add(Component.m_237110_("gui.evtano.discountshop.left", row.remaining())
                    .m_130940_(row.remaining() > 0 ? ChatFormatting.GRAY : ChatFormatting.RED));
        }
        lines.add(Component.m_237119_());
        // The last line names the click action with the current amount label.
        lines.add(Component.m_237110_("gui.evtano"
                        + (mode() == Mode.SELL ? ".tooltip.action_sell" : ".tooltip.action_buy"),
                        amountLabel())
                .m_130940_(ChatFormatting.DARK_GRAY));
        graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    // =====================================================================
    // Input
    // =====================================================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // These footer numbers repeat renderFooter's, so the clickable areas line up with what is
        // drawn.
        int footerY = panelY + panelH - 38;
        int segH = 20;
        int segY = footerY + (38 - segH) / 2;

        // The scrollbar takes the click first.
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            // A scrollbar grab ends handling before the search-focus test, so dragging keeps focus
            // unchanged.
            return true;
        }

        // Focus is recomputed from this hit-test, so any click that gets this far outside the
        // field clears it.
        int searchX = railX + 8;
        int searchY = railY + 8;
        int searchW = railW - 16;
        searchFocused = mouseX >= searchX && mouseX <= searchX + searchW
                && mouseY >= searchY && mouseY <= searchY + 18;
        if (searchFocused) {
            return true;
        }

        int segX = contentX + GRID_PADDING;
        int segW = SEG_W;
        // The sell button flips between the sell tab and defaultTabIndex(). The scroll resets to
        // the top because the rows change completely.
        if (mouseX >= segX && mouseX < segX + segW && mouseY >= segY && mouseY < segY + segH) {
            // The sell button toggles between the sell tab and the default tab.
            int targetTab = mode() == Mode.SELL ? defaultTabIndex() : indexOfTab(SELL_TAB);
            // A missing target or the current tab changes nothing, but the click still plays its
            // sound.
            if (targetTab >= 0 && targetTab != selectedTab) {
                selectedTab = targetTab;
                contentScroll.snap(0.0F);
                rowsDirty = true;
            }
            playClick();
            return true;
        }

        // Toggling edit mode always drops any half-typed price.
        if (ClientShopState.isAdmin()) {
            int editW = 46;
            int editX = amountOptionsX() - editW - 8;
            if (mouseX >= editX && mouseX < editX + editW && mouseY >= segY && mouseY < segY + segH) {
                editMode = !editMode;
                editingItem = null;
                editBuffer = "";
                playClick();
                return true;
            }
        }

        int optionW = 26;
        int optionsX = amountOptionsX();
        // Pointer 60 px right of optionsX gives index 2 (the 64 pill). Clicks in the 3 px gaps
        // still select the pill to their left.
        if (mouseY >= segY && mouseY < segY + segH && mouseX >= optionsX) {
            int index = (int) ((mouseX - optionsX) / optionW);
            if (index >= 0 && index < AMOUNT_OPTIONS.length) {
                amountIndex = index;
                playClick();
                return true;
            }
        }

        // Category rail.
        int listTop = railListTop();
        int listBottom = railY + railH - 6;
        if (mouseX >= railX && mouseX < railX + railW && mouseY >= listTop && mouseY < listBottom) {
            // Converts the pointer into unscrolled list space before walking the row heights.
            float local = (float) (mouseY - listTop + railScroll.value());
            int index = -1;
            int top = 0;
            // The sell tab's height 0 means it can never match.
            for (int i = 0; i < tabs.size(); i++) {
                if (local >= top && local < top + rowHeight(i)) {
                    index = i;
                    break;
                }
                top += rowHeight(i);
            }
            if (index >= 0 && index < tabs.size()) {
                // A closed casino cannot be selected; show when it opens instead.
                if (tabs.get(index).id().equals(PRISMA_TAB)
                        && !ClientShopState.prismaOpen()
                        && !ClientShopState.prismaAlwaysOpen()) {
                    // A closed casino is not selected. The countdown shows instead, and the click
                    // is consumed.
                    showCasinoCountdown();
                    return true;
                }
                // Clicking the tab that is already selected keeps its scroll and plays no sound.
                if (index != selectedTab) {
                    selectedTab = index;
                    contentScroll.snap(0.0F);
                    rowsDirty = true;
                    playClick();
                }
            }
            // Any click inside the rail's list area is consumed, even on empty space below the
            // rows.
            return true;
        }

        // The Prisma Shop panel handles its own clicks.
        if (prismaTabActive() && mouseX >= contentX && mouseX < contentX + contentW
                && mouseY >= contentY && mouseY < contentY + contentH) {
            // The panel decides whether it used the click. Clicks outside the content rect fall
            // through to tile handling.
            return prismaPanel.mouseClicked(mouseX, mouseY);
        }

        // Item tile: left = primary action, right = the inverse.
        // Sold-out offers are inert.
        Row row = rowAt(mouseX, mouseY);
        if (row != null) {
            // Stored before any early return, so the reply's effects start here.
            lastActionX = (float) mouseX;
            lastActionY = (float) mouseY;
            // Click bounce.
            bounces.computeIfAbsent("tile:" + row.id(), k -> new Anim.Smooth(0.0F, 0.07F)).snap(1.0F);
            // Edit mode comes before reveal and sold checks, so admins can price hidden or
            // sold-out items.
            if (editMode) {
                editingItem = row.id(); // edit the custom price
                editBuffer = "";
                playClick();
                return true;
            }
            // The first click on a hidden night card only reveals it, and no purchase is sent.
            if (row.night() && !ClientShopState.isRevealed(row.id())) {
                // First click flips the card; the purchase waits until chosen.
                ClientShopState.reveal(row.id());
                playClick();
                return true;
            }
            if (row.sold()) {
                return true; // day's stock is spent
            }
            // Left click runs the tab's primary action and right click its inverse. Other buttons
            // are consumed doing nothing.
            if (button == 0) {
                execute(row);
            } else if (button == 1) {
                executeInverse(row);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * SELL mode sells and BUY mode buys.
     */
    private void execute(Row row) {
        if (mode() == Mode.SELL) {
            sell(row);
        } else {
            buy(row);
        }
    }

    /**
     * The reverse of execute: right click in BUY mode sells, and in SELL mode buys.
     */
    private void executeInverse(Row row) {
        if (mode() == Mode.SELL) {
            buy(row);
        } else {
            sell(row);
        }
    }

    private void buy(Row row) {
        // Only items that can be bought.
        CatalogEntryData entry = ClientShopState.entry(row.id());
        // Items without a catalog entry or not buyable anywhere send nothing.
        if (entry == null || !entry.canBuyAnywhere()) {
            return;
        }
        // A MAX buy that affords none returns 0 and sends no packet.
        int amount = resolveBuyAmount(row);
        if (amount <= 0) {
            return; // nothing affordable
        }
        // The source tells the server which price list the purchase is against: night rows,
        // discount rows (the only ones carrying a stock left), or the regular catalog.
        ServerboundBuyPacket.Source source = row.night() ? ServerboundBuyPacket.Source.NIGHT
                : row.remaining() >= 0 ? ServerboundBuyPacket.Source.DISCOUNT : ServerboundBuyPacket.Source.REGULAR;
        ShopNetwork.CHANNEL.sendToServer(new ServerboundBuyPacket(row.id(), amount, source));
        playClick();
    }

    /**
     * Sells check canSell on the catalog entry, whichever tab the row came from.
     */
    private void sell(Row row) {
        CatalogEntryData entry = ClientShopState.entry(row.id());
        if (entry == null || !entry.canSell()) {
            return;
        }
        // MAX sends Integer.MAX_VALUE rather than the owned count.
        int amount = AMOUNT_OPTIONS[amountIndex] == AMOUNT_MAX ? Integer.MAX_VALUE : AMOUNT_OPTIONS[amountIndex];
        ShopNetwork.CHANNEL.sendToServer(new ServerboundSellPacket(row.id(), amount));
        playClick();
    }

    /** MAX buys as many as the balance allows, capped at INVENTORY_CAPACITY. */
    private int resolveBuyAmount(Row row) {
        // A fixed option is returned as is, without checking the balance.
        int option = AMOUNT_OPTIONS[amountIndex];
        if (option != AMOUNT_MAX) {
            return option;
        }
        if (row.price() <= 0L) {
            return 0;
        }
        // Balance 1,000 at price 3 buys 333. Balance 1,000,000 at price 1 is capped at 2,304. A
        // non-positive price returns 0 before this division.
        long affordable = ClientShopState.balance() / row.price();
        return (int) Math.max(0L, Math.min(INVENTORY_CAPACITY, affordable));
    }

    /** The row under the cursor, or null. */
    private Row rowAt(double mouseX, double mouseY) {
        // Rejects the banner band and anything outside the content rect, matching the render clip.
        if (mouseY < contentY + bannerReserve() || mouseY > contentY + contentH
                || mouseX < contentX || mouseX > contentX + contentW) {
            return null;
        }
        Grid g = grid();
        double localX = mouseX - g.x();
        // Adds the current animated scroll, so hits follow what is drawn mid-glide.
        double localY = (mouseY - g.y()) + contentScroll.value();
        if (localX < 0.0 || localY < 0.0) {
            return null;
        }
        // Each cell is tile plus gap. The checks below reject points in the gap part.
        int column = (int) (localX / (g.tileW() + gap()));
        int rowIndex = (int) (localY / (g.tileH() + gap()));
        if (column < 0 || column >= g.columns()) {
            return null;
        }
        // A 94 px tile with a 7 px gap: localX 98 lands in column 0 at offset 98 > 94, so it
        // returns null.
        if (localX - column * (g.tileW() + gap()) > g.tileW()) {
            return null; // landed on the column gap
        }
        if (localY - rowIndex * (g.tileH() + gap()) > g.tileH()) {
            return null; // landed on the row gap
        }
        // Slots past the last row, in a partly filled final grid row, return null.
        int index = rowIndex * g.columns() + column;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /**
     * Returns false when nothing scrolls, letting the click reach the other handlers.
     */
    private boolean beginScrollDrag(double mouseX, double mouseY) {
        Scrollbar bar = scrollbar();
        if (bar == null) {
            return false;
        }
        // The grab zone is 12 px wide around the 2 px track, easier to hit than the drawn bar.
        double left = bar.trackX() - 5;
        double right = bar.trackX() + 7;
        if (mouseX < left || mouseX > right || mouseY < bar.trackY() || mouseY > bar.trackY() + bar.trackH()) {
            return false;
        }
        scrollDragging = true;
        // Grab wherever the thumb already is (no jump); a track click snaps the center under the pointer.
        if (mouseY >= bar.thumbY() && mouseY <= bar.thumbY() + bar.thumbH()) {
            // Grabbing the thumb keeps its current offset under the pointer. A track click instead
            // centres the thumb there at once.
            scrollDragOffset = (float) (mouseY - bar.thumbY());
        } else {
            scrollDragOffset = bar.thumbH() / 2.0F;
            applyScrollDrag(mouseY, bar);
        }
        return true;
    }

    private void applyScrollDrag(double mouseY, Scrollbar bar) {
        // A thumb as tall as the track cannot travel, so nothing moves.
        float travel = bar.trackH() - bar.thumbH();
        if (travel <= 0.0F) {
            return;
        }
        float thumbTop = (float) (mouseY - scrollDragOffset - bar.trackY());
        // Track 188 and thumb 125 leave 63 px of travel. A thumb top at 31.5 maps to half of
        // maxScroll, and clamping holds the result within the ends.
        float fraction = Anim.clamp01(thumbTop / travel);
        float target = fraction * bar.maxScroll();
        contentScroll.snap(target); // constant feel; no easing while dragging
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While a scrollbar drag is active, every left-button drag is consumed by it, even when
        // scrollbar() returns null.
        if (scrollDragging && button == 0) {
            Scrollbar bar = scrollbar();
            if (bar != null) {
                applyScrollDrag(mouseY, bar);
            }
            return true;
        }
        // Let the Prisma panel handle drags on its tab.
        if (prismaTabActive() && button == 0 && prismaPanel.mouseDragged(mouseX)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing ends the drag and is consumed before the Prisma panel sees it.
        if (scrollDragging && button == 0) {
            scrollDragging = false;
            return true;
        }
        // The panel's release handler runs on every tab, not only while Prisma is active.
        if (button == 0 && prismaPanel.mouseReleased()) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // The rail region covers everything left of railX + railW from railY down, including the
        // search field. One wheel step moves the rail 24 px or the content 40 px.
        if (mouseX >= railX && mouseX < railX + railW && mouseY >= railY) {
            railScroll.target((float) (railScroll.target() - scrollDelta * 24.0));
        } else {
            contentScroll.target((float) (contentScroll.target() - scrollDelta * 40.0));
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Edit mode consumes Backspace, Enter and Delete before search handling.
        if (editMode && editingItem != null) {
            // Backspace trims the price digits first and never reaches the search field while an
            // item is being edited.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!editBuffer.isEmpty()) {
                    editBuffer = editBuffer.substring(0, editBuffer.length() - 1);
                }
                return true;
            }
            // Enter commits the typed price. An empty buffer leaves the edit open.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitPrice();
                return true;
            }
            // Delete sends a price of -1 for the item and ends the edit.
            if (keyCode == GLFW.GLFW_KEY_DELETE) {
                ShopNetwork.CHANNEL.sendToServer(new ServerboundSetPricePacket(editingItem, -1L));
                editingItem = null;
                editBuffer = "";
                playClick();
                return true;
            }
        }
        // Esc only drops search focus first. A second press calls m_7379_.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (searchFocused) {
                searchFocused = false; // first Esc just drops search focus
                return true;
            }
            this.m_7379_();
            return true;
        }
        // While the search is focused, every remaining key returns true here without reaching
        // super.
        if (searchFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!search.isEmpty()) {
                    search = search.substring(0, search.length() - 1);
                    rowsDirty = true;
                    contentScroll.snap(0.0F);
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                searchFocused = false;
                return true;
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Digits go to the price first, capped at 9 characters. With no item picked, they fall
        // through to the search.
        if (editMode && editingItem != null && codePoint >= '0' && codePoint <= '9' && editBuffer.length() < 9) {
            editBuffer = editBuffer + codePoint;
            return true;
        }
        // Code points under 32 are rejected. Each change resets the scroll to the top.
        if (searchFocused && codePoint >= 32 && search.length() < 48) {
            search = search + codePoint;
            rowsDirty = true;
            contentScroll.snap(0.0F);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // Intentional no-op: render() draws its own scrim.
    }

    @Override
    public void m_7379_() {
        // Reset the Prisma panel, stop the music and clear effects before closing.
        prismaPanel.reset();
        ShopMusic.stopImmediately();
        effects.clear();
        super.m_7379_();
    }

    /**
     * An empty buffer keeps the edit open. Otherwise the item and buffer are cleared whether
     * parsing succeeded or not.
     */
    private void commitPrice() {
        if (editingItem == null || editBuffer.isEmpty()) {
            return;
        }
        try {
            long price = Long.parseLong(editBuffer);
            ShopNetwork.CHANNEL.sendToServer(new ServerboundSetPricePacket(editingItem, price));
            playClick();
        } catch (NumberFormatException ignored) {
        }
        editingItem = null;
        editBuffer = "";
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    /** Hands a spin result to the Prisma panel; a refusal shows as a toast. */
    public void onSpinResult(ClientboundSpinResultPacket packet) {
        // A refused spin only shows the message as a toast. The Prisma panel sees only accepted
        // results.
        if (!packet.result().ok()) {
            toasts.add(new Toast(packet.result().message(), false, System.currentTimeMillis()));
            return;
        }
        prismaPanel.onSpinResult(packet);
    }

    /** Whether the search field has keyboard focus. */
    public boolean isSearchFocused() {
        // Public for callers outside the screen.
        return searchFocused;
    }

    /** Seconds each key has been continuously hovered. */
    private final Map<String, Float> hoverAges = new HashMap<>();

    /**
     * Resets to 0 whenever the key is inactive. renderTile calls it once per tile per frame.
     */
    private float hoverAge(String key, boolean active, float delta) {
        float age = hoverAges.getOrDefault(key, 0.0F);
        age = active ? age + delta : 0.0F;
        hoverAges.put(key, age);
        return age;
    }

    /** 0→1 over 0.5s on special tabs, eased out. */
    private float countUpFactor() {
        // Returns 1 off special tabs (marker -1) and after the half second has passed.
        if (specialTabEnteredAt < 0.0F) {
            return 1.0F;
        }
        float elapsed = screenTime - specialTabEnteredAt;
        if (elapsed >= COUNTUP_SECONDS) {
            return 1.0F;
        }
        return Anim.easeOutCubic(elapsed / COUNTUP_SECONDS);
    }

    /** Draws text glyph by glyph with a shine band sweeping across it. */
    private void drawShimmerText(GuiGraphics graphics, String text, float x, float y,
                                 float scale, int baseColor, int shineColor, float alpha) {
        float cursor = 0.0F;
        // The crest sweeps from −0.3·width to 1.3·width every 1.6/0.55 ≈ 2.9 s of screenTime, so
        // the glint enters and leaves beyond the text.
        float width = Math.max(1.0F, f_96547_.m_92895_(text) * scale);
        // Keep enough pre/post roll for the glint to exit instead of simply turning off at the label's end.
        float crest = (screenTime * 0.55F % 1.6F) * width - width * 0.30F;
        for (int i = 0; i < text.length(); i++) {
            String glyph = String.valueOf(text.charAt(i));
            float glyphW = f_96547_.m_92895_(glyph) * scale;
            float centre = cursor + glyphW / 2.0F;
            // Distance is normalised by 0.28·width + 1. The shine 1 − d² reaches 0 one normalised
            // unit from the crest.
            float distance = Math.abs(centre - crest) / (width * 0.28F + 1.0F);
            float shine = Math.max(0.0F, 1.0F - distance * distance);
            drawScaled(graphics, glyph, x + cursor, y, scale,
                    Theme.withAlpha(Theme.lerp(baseColor, shineColor, shine), alpha), false);
            cursor += glyphW;
        }
    }

    /** Smoothed 0..1 hover value per key. */
    private float hover(String key, boolean active, float delta) {
        // Created at 0 on first use and never removed, one entry per key seen.
        Anim.Smooth smooth = hovers.computeIfAbsent(key, mapKey -> new Anim.Smooth(0.0F, 0.06F));
        smooth.target(active ? 1.0F : 0.0F);
        return smooth.update(delta);
    }

    /** Clamped to 0.1s so a hitch (resize, alt-tab) cannot teleport the animations. */
    private float frameDelta() {
        // The first call only records the time and returns 0. Later calls clamp to 0.1 s, so a 2 s
        // stall advances animations by 0.1 s.
        long now = System.nanoTime();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 0.0F;
        }
        float delta = (now - lastFrameNanos) / 1_000_000_000.0F;
        lastFrameNanos = now;
        return Math.min(0.1F, delta);
    }

    /**
     * Scales around the text's top-left, so x and y stay in unscaled screen units.
     */
    private void drawScaled(GuiGraphics graphics, String text, float x, float y, float scale,
                            int color, boolean shadow) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(f_96547_, text, 0, 0, color, shadow);
        graphics.m_280168_().m_85849_();
    }

    private void drawScaledCentered(GuiGraphics graphics, String text, float centerX, float y,
                                    float scale, int color) {
        // Centres using the scaled width, so the centre holds at any scale.
        drawScaled(graphics, text, centerX - f_96547_.m_92895_(text) * scale / 2.0F, y, scale, color, false);
    }

    /** Trims text to fit maxWidth at ~0.7 scale, ending in "..". */
    private String trim(String text, int maxWidth) {
        // Compares unscaled widths: maxWidth 70 allows 100 unscaled pixels. Longer text is cut to
        // 100 minus the width of ".." and gets ".." appended.
        int scaledWidth = (int) (maxWidth / 0.7F); // labels draw at ~0.7 scale
        if (f_96547_.m_92895_(text) <= scaledWidth) {
            return text;
        }
        return f_96547_.m_92834_(text, Math.max(1, scaledWidth - f_96547_.m_92895_(".."))) + "..";
    }

    private String amountLabel() {
        // The same label logic as the footer pills.
        return AMOUNT_OPTIONS[amountIndex] == AMOUNT_MAX
                ? Component.m_237115_("gui.evtano.amount.max").getString()
                : String.valueOf(AMOUNT_OPTIONS[amountIndex]);
    }

    /**
     * Quietly skipped when f_96541_ is null.
     */
    private void playClick() {
        if (f_96541_ != null) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        }
    }

    /**
     * Locale.ROOT keeps comma grouping whatever the player's locale: 1234567 becomes "1,234,567".
     */
    public static String formatMoney(long amount) {
        return String.format(Locale.ROOT, "%,d", amount);
    }

    /**
     * Assumes 20 ticks per second. 2,500 ticks make 125 s, shown as "2m 5s", and 600 ticks show as
     * "30s".
     */
    private static String formatTicks(long ticks) {
        long seconds = ticks / 20L;
        long minutes = seconds / 60L;
        return minutes > 0L ? minutes + "m " + (seconds % 60L) + "s" : seconds + "s";
    }

    // =====================================================================
    // Data records
    // =====================================================================

    private enum Mode {
        /**
         * Derived from the selected tab by mode(), never stored.
         */
        BUY, SELL
    }

    /**
     * marked picks the neon rail label. night enables night-shop behaviour. accent colours the
     * rail pill and selected label.
     */
    private record Tab(String id, String label, boolean night, int accent, boolean marked) {

        static Tab plain(String id, String label) {
            return new Tab(id, label, false, 0xFF2BE7FF, false);
        }

        static Tab special(String id, String label, boolean night, int accent) {
            return new Tab(id, label, night, accent, true);
        }
    }

    /**
     * Pixel geometry from grid(), in unscrolled screen coordinates.
     */
    private record Grid(int x, int y, int w, int h, int columns, int tileW, int tileH) {
    }

    /**
     * Screen-space track and thumb geometry, with the maxScroll it was computed from, which drag
     * handling maps back to a scroll position.
     */
    private record Scrollbar(int trackX, int trackY, int trackH, int thumbY, int thumbH, float maxScroll) {
    }

    /** One tile in the grid. */
    private record Row(ResourceLocation id, ItemStack stack, String name, long price,
                       long altPrice, int owned, int discountPercent, boolean night,
                       double score, boolean sold, int remaining, String origin) {
    }

    /**
     * created is a wall-clock millisecond stamp compared with System.currentTimeMillis() for
     * fading and expiry.
     */
    private record Toast(Component text, boolean positive, long created) {
    }
}
