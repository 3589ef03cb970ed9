/*
 * Carries a client's purchase request and converts it to and from a network buffer. Decode must
 * read the item id, amount and source in the same order that encode writes them.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Kauf-Anfrage.
 * {@code source} sagt dem Server, aus welchem Kontingent bezahlt werden soll.
 */
public record ServerboundBuyPacket(ResourceLocation itemId, int amount, Source source) {

    public enum Source { REGULAR, NIGHT, DISCOUNT }

    private static final Source[] SOURCES = Source.values();

    public static void encode(ServerboundBuyPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.itemId);
        buf.m_130130_(packet.amount);
        buf.writeByte(packet.source.ordinal());
    }

    public static ServerboundBuyPacket decode(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        int amount = buf.m_130242_();
        int ordinal = buf.readByte();
        // An ordinal outside the enum, such as 7 or a negative byte, falls back to REGULAR instead
        // of throwing.
        Source source = (ordinal >= 0 && ordinal < SOURCES.length) ? SOURCES[ordinal] : Source.REGULAR;
        return new ServerboundBuyPacket(id, amount, source);
    }
}
