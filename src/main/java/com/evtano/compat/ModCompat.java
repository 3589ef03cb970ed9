package com.evtano.compat;

import com.evtano.shop.Availability;
import com.evtano.shop.ShopEntry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Una pieza de la integración de VegasCraft con otro mod: clasifica los items
 * de su namespace y puede aportar entradas de tienda extra.
 */
public interface ModCompat {

    /** Namespace que posee este código, el que llevan sus items. */
    String modId();

    /** Nombre legible del mod. Por defecto null. */
    default String displayName() {
        // Callers must handle null, because modules may leave this unset.
        return null;
    }

    /**
     * Clasifica un item de esta familia.
     *
     * @return null si el item queda excluido, o un Result
     */
    Result classify(ResourceLocation id, Item item);

    /** Entradas de tienda que no salen de ningún item registrado tal cual. */
    default List<ShopEntry> extraEntries() {
        // Defaults to no extra entries. CompatRegistry skips empty lists.
        return List.of();
    }

    /** Puntuación de precio, disponibilidad y si se puede vender. */
    record Result(double priceScore, Availability availability, boolean sellable) {

        public static Result shop(double priceScore) {
            return new Result(priceScore, Availability.SHOP, true);
        }

        public static Result nightShop(double priceScore) {
            return new Result(priceScore, Availability.NIGHT_ONLY, true);
        }

        public static Result sellOnly(double priceScore) {
            return new Result(priceScore, Availability.SELL_ONLY, true);
        }
    }
}
