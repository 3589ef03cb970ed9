/*
 * Tracks per-player, per-item trade windows in two independent maps, one per direction, keyed by
 * player and then item. consume opens a fresh window when none exists or the old one has expired.
 * A window lasts the configured seconds for its direction and counts used units against a cap of
 * configured stacks times the item's max stack size. remaining and cooldownRemaining only read
 * this state. save prunes expired windows and writes both maps as NBT lists, and load replaces all
 * state from those lists and prunes again.
 */
package com.evtano.economy;

import com.evtano.config.ShopConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-player buy and sell windows per item. Each direction has its own
 * configured size and window length and independent state. The window opens
 * with the first trade and closes on its own.
 */
public final class TradeLimits {
  public enum Kind {BUY, SELL}

  // Mutable usage window for one item; updated in place on every trade.
  private static final class Window {
    long expiresAt;
    int used;

    Window(long expiresAt, int used) {
      this.expiresAt = expiresAt;
      this.used = used;
    }
  }

  private final Map<UUID, Map<ResourceLocation, Window>> buy = new HashMap<>();
  private final Map<UUID, Map<ResourceLocation, Window>> sell = new HashMap<>();

  /**
   * Remaining units this window for the given direction.
   */
  public int remaining(Kind kind, UUID player, ResourceLocation item, int maxStackSize) {
    int cap = capFor(kind, maxStackSize);
    Map<ResourceLocation, Window> windows = windowsFor(kind).getOrDefault(player, Map.of());
    Window w = windows.get(item);
    long now = System.currentTimeMillis();
    // A missing or expired window reports the full cap, and remaining creates no window.
    if (w == null || now >= w.expiresAt) return cap;
    return Math.max(0, cap - w.used);
  }

  /**
   * Tries to spend {@code amount} units. Returns how many were allowed.
   */
  public int consume(Kind kind, UUID player, ResourceLocation item, int maxStackSize, int amount) {
    // Non-positive amounts return before any window is created or reset.
    if (amount <= 0) return 0;
    int cap = capFor(kind, maxStackSize);
    long now = System.currentTimeMillis();
    long duration = durationFor(kind);

    Map<ResourceLocation, Window> windows =
        windowsFor(kind).computeIfAbsent(player, u -> new HashMap<>());

    Window w = windows.get(item);
    // A new window starts with zero used even if the requested amount ends up fully refused, so
    // the timer starts on the first attempt.
    if (w == null || now >= w.expiresAt) {
      w = new Window(now + duration, 0);
      windows.put(item, w);
    }

    // Example: the cap is 128 (two stacks of 64), used is 120 and amount is 16, so allowed is 8
    // and used becomes 128. Later calls get 0 until the window expires.
    int allowed = Math.min(amount, Math.max(0, cap - w.used));
    w.used += allowed;
    return allowed;
  }

  /**
   * Time left on the window in milliseconds, 0 if it is not running.
   */
  public long cooldownRemaining(Kind kind, UUID player, ResourceLocation item) {
    Map<ResourceLocation, Window> windows = windowsFor(kind).getOrDefault(player, Map.of());
    Window w = windows.get(item);
    // An expired window gives a negative difference, which is clamped to 0.
    if (w == null) return 0L;
    return Math.max(0L, w.expiresAt - System.currentTimeMillis());
  }

  private int capFor(Kind kind, int maxStackSize) {
    // Configured number of stacks for the direction, in units of this item.
    int stacks = (kind == Kind.BUY)
        ? ShopConfig.C.buyLimitStacks.get()
        : ShopConfig.C.sellLimitStacks.get();
    // A max stack size below 1 counts as 1. Example: 2 stacks at max size 16 gives a cap of 32.
    return stacks * Math.max(1, maxStackSize);
  }

  private long durationFor(Kind kind) {
    int seconds = (kind == Kind.BUY)
        ? ShopConfig.C.buyLimitWindowSeconds.get()
        : ShopConfig.C.sellLimitWindowSeconds.get();
    // Multiplying by the long literal does the math in long, so large second counts cannot
    // overflow int.
    return seconds * 1000L;
  }

  private Map<UUID, Map<ResourceLocation, Window>> windowsFor(Kind kind) {
    return (kind == Kind.BUY) ? buy : sell;
  }

  /**
   * Drops windows that already expired.
   */
  public void prune() {
    long now = System.currentTimeMillis();
    for (Map<UUID, Map<ResourceLocation, Window>> side : java.util.List.of(buy, sell)) {
      Iterator<Map.Entry<UUID, Map<ResourceLocation, Window>>> it = side.entrySet().iterator();
      while (it.hasNext()) {
        Map<ResourceLocation, Window> windows = it.next().getValue();
        // Expired items go first, then players with no windows left, so both maps shrink back
        // after activity stops.
        windows.entrySet().removeIf(e -> now >= e.getValue().expiresAt);
        if (windows.isEmpty()) it.remove();
      }
    }
  }

  public void save(CompoundTag tag) {
    // Pruning first keeps expired windows out of the saved data.
    prune();
    tag.m_128365_("Buy", writeSide(buy));
    tag.m_128365_("Sell", writeSide(sell));
  }

  public void load(CompoundTag tag) {
    buy.clear();
    sell.clear();
    // 10 is the NBT compound tag type, so only compound elements are read.
    readSide(tag.m_128437_("Buy", 10), buy);
    readSide(tag.m_128437_("Sell", 10), sell);
    // Expiry times are wall-clock milliseconds, so windows that ran out while nothing was loaded
    // are dropped here.
    prune();
  }

  private static ListTag writeSide(Map<UUID, Map<ResourceLocation, Window>> side) {
    ListTag list = new ListTag();
    side.forEach((uuid, windows) -> {
      if (windows.isEmpty()) return;
      CompoundTag entry = new CompoundTag();
      entry.m_128362_("Id", uuid);
      ListTag items = new ListTag();
      windows.forEach((item, w) -> {
        CompoundTag itemTag = new CompoundTag();
        itemTag.m_128359_("Item", item.toString());
        itemTag.m_128356_("Expires", w.expiresAt);
        itemTag.m_128405_("Used", w.used);
        items.add(itemTag);
      });
      entry.m_128365_("Items", items);
      list.add(entry);
    });
    return list;
  }

  private static void readSide(ListTag list, Map<UUID, Map<ResourceLocation, Window>> into) {
    for (int i = 0; i < list.size(); i++) {
      CompoundTag entry = list.m_128728_(i);
      // Entries that fail the Id check are skipped.
      if (!entry.m_128403_("Id")) continue;
      UUID uuid = entry.m_128342_("Id");

      Map<ResourceLocation, Window> windows = new HashMap<>();
      ListTag items = entry.m_128437_("Items", 10);
      for (int j = 0; j < items.size(); j++) {
        CompoundTag itemTag = items.m_128728_(j);
        ResourceLocation item = ResourceLocation.m_135820_(itemTag.m_128461_("Item"));
        // An item string that yields null is skipped instead of adding a window.
        if (item == null) continue;
        windows.put(item, new Window(itemTag.m_128454_("Expires"), itemTag.m_128451_("Used")));
      }
      // Players whose items were all skipped are not added.
      if (!windows.isEmpty()) into.put(uuid, windows);
    }
  }
}
