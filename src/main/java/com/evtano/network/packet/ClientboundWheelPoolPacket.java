/*
 * Sends item IDs grouped by tier for the wheel display as nested length-prefixed lists. decode
 * rebuilds the same nesting, so the outer list position identifies the tier.
 */
package com.evtano.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Server -> Client: Item-Auswahl pro Stufe fuer die Rad-Anzeige. */
public record ClientboundWheelPoolPacket(List<List<ResourceLocation>> byTier) {

    /** Stichprobengroesse pro Stufe. */
    public static final int SAMPLE_PER_TIER = 64;

    /**
     * Outer count first, then for each tier its own count followed by its IDs. An empty tier is
     * sent as a zero count and keeps its position.
     */
    public static void encode(ClientboundWheelPoolPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.byTier.size());
        for (List<ResourceLocation> tier : packet.byTier) {
            buf.m_130130_(tier.size());
            for (ResourceLocation id : tier) buf.m_130085_(id);
        }
    }

    public static ClientboundWheelPoolPacket decode(FriendlyByteBuf buf) {
        // Both counts are taken as sent; each one presizes its list and drives the number of
        // reads.
        int tiers = buf.m_130242_();
        List<List<ResourceLocation>> byTier = new ArrayList<>(tiers);
        for (int t = 0; t < tiers; t++) {
            int size = buf.m_130242_();
            List<ResourceLocation> items = new ArrayList<>(size);
            // Every inner loop must finish before the next tier's count is read, mirroring
            // encode's nesting.
            for (int i = 0; i < size; i++) items.add(buf.m_130281_());
            byTier.add(items);
        }
        return new ClientboundWheelPoolPacket(byTier);
    }
}
