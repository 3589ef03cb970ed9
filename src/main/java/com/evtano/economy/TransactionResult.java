package com.evtano.economy;

import net.minecraft.network.chat.Component;

/**
 * Outcome of a buy/sell attempt. Exactly one of these per transaction.
 *
 * Each result brings its own {@code message.evtano.result.<key>}
 * translation key.
 */
public enum TransactionResult {

  /**
   * The first argument forms the translation key suffix, and only SUCCESS is marked ok.
   */
  SUCCESS("success", true),
  RATE_LIMITED("rate_limited", false),
  NOT_ENOUGH_MONEY("not_enough_money", false),
  NOT_PURCHASABLE("not_purchasable", false),
  NOT_SELLABLE("not_sellable", false),
  NOT_IN_NIGHT_SHOP("not_in_night_shop", false),
  NO_INVENTORY_SPACE("no_inventory_space", false),

  NOTHING_TO_SELL("nothing_to_sell", false),
  ITEM_DAMAGED("item_damaged", false),
  ITEM_HAS_NBT("item_has_nbt", false),

  INVALID_AMOUNT("invalid_amount", false),
  UNKNOWN_ITEM("unknown_item", false),
  SHOP_CLOSED("shop_closed", false),

  BALANCE_LIMIT("balance_limit", false),

  NIGHT_SHOP_ONLY("night_shop_only", false),
  BUY_LIMIT_REACHED("buy_limit_reached", false),
  SELL_LIMIT_REACHED("sell_limit_reached", false),
  ALREADY_BOUGHT("already_bought", false),
  NOT_IN_DISCOUNT_SHOP("not_in_discount_shop", false),
  DISCOUNT_ITEM("discount_item", false),

  NOT_ENOUGH_PRISMAS("not_enough_prismas", false),
  SLOT_LIMIT_REACHED("slot_limit_reached", false),
  PRISMA_SHOP_CLOSED("prisma_shop_closed", false),
  WHEEL_EMPTY("wheel_empty", false);

  private final String key;
  private final boolean ok;

  TransactionResult(String key, boolean ok) {
    this.key = key;
    this.ok = ok;
  }

  public boolean ok() {
    return ok;
  }

  /**
   * Translatable message for this result, shown to the player.
   */
  public Component message() {
    // Builds the key as message.evtano.result. followed by the key, for example
    // message.evtano.result.rate_limited.
    return Component.m_237115_("message.evtano.result." + key);
  }
}
