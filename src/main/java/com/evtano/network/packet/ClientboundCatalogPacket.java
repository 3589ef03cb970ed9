/*
 * Carries one page of the shop catalogue to the client. chunk and totalChunks place the page in
 * the paged sync, and categories travel alongside as pairs of id and name strings. Entries are
 * written and read with CatalogEntryData's write and read, and decode reads the fields in the
 * order encode writes them.
 */
package com.evtano.network.packet;

import com.evtano.network.CatalogEntryData;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Paged catalog sync: one chunk of the catalogue, with the categories
 * ({@link Category}) sent alongside.
 */
public record ClientboundCatalogPacket(
        int chunk,
        int totalChunks,
        List<Category> categories,
        List<CatalogEntryData> entries) {

    public record Category(String modId, String displayName) {}

    public static void encode(ClientboundCatalogPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.chunk);
        buf.m_130130_(packet.totalChunks);
        // The string limits 128 and 256 must match the ones decode passes when reading each
        // category.
        buf.m_236828_(packet.categories, (b, category) -> {
            b.m_130072_(category.modId(), 128);
            b.m_130072_(category.displayName(), 256);
        });
        buf.m_236828_(packet.entries, CatalogEntryData::write);
    }

    public static ClientboundCatalogPacket decode(FriendlyByteBuf buf) {
        int chunk = buf.m_130242_();
        int totalChunks = buf.m_130242_();
        List<Category> categories = buf.m_236845_(b -> new Category(b.m_130136_(128), b.m_130136_(256)));
        List<CatalogEntryData> entries = buf.m_236845_(CatalogEntryData::read);
        return new ClientboundCatalogPacket(chunk, totalChunks, categories, entries);
    }
}
