/*
 * Snapshots one player's door game state for the client. of gathers the free-run clock, the
 * balance and the pickup items from ShopSavedData. When DoorGameManager has a run for the player,
 * it also adds the level, revealed doors, loot and flags; otherwise it sends an idle shape that
 * still carries those first three. encode and decode share one field order, use writePrizes and
 * readPrizes for the three prize lists, and send the nullable notice behind a presence flag.
 */
package com.evtano.network.packet;

import com.evtano.economy.DoorGameManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TransactionResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The door game state, sent to one player: the current run (if any), the revealed doors,
 * the loot, the free-run clock, the balance and the prizes waiting for pickup.
 */
public record ClientboundDoorGamePacket(
        boolean running,
        int level,
        /** The opened door, or -1 if none. */
        int opened,
        List<PrizeView> doors,
        List<PrizeView> loot,
        long coins,
        boolean over,
        boolean busted,
        boolean completed,
        boolean safeLevel,
        long ransom,
        int timesCaught,
        long freeRunTicks,
        long balance,
        /** Items waiting in the door game pickup. */
        List<PrizeView> pending,
        /** Result of the last action, or null. */
        TransactionResult notice) {

    /** One door or loot line. The item id may be null. */
    public record PrizeView(long coins, ResourceLocation itemId, int count, boolean guard) {
    }

    /**
     * Unlike of with no run, this also zeroes freeRunTicks and balance, and leaves pending and
     * notice empty.
     */
    public static ClientboundDoorGamePacket idle() {
        return new ClientboundDoorGamePacket(false, 1, -1, List.of(), List.of(),
                0, false, false, false, false, 0, 0, 0, 0, List.of(), null);
    }

    public static ClientboundDoorGamePacket of(ServerPlayer player) {
        return of(player, null);
    }

    public static ClientboundDoorGamePacket of(ServerPlayer player, TransactionResult notice) {
        ShopSavedData data = ShopSavedData.get(player.f_8924_);
        long now = player.f_8924_.m_129783_().m_46467_();
        // freeIn is the free-run clock at build time; encode sends it clamped to zero or more.
        long freeIn = data.freeDoorRunTicksLeft(player.m_20148_(), now);
        long balance = data.getBalance(player.m_20148_());

        List<PrizeView> pending = new ArrayList<>();
        for (var p : data.doorPickup(player.m_20148_())) {
            // Pickup entries carry no coins and are never guards; only item id and count come from
            // saved data.
            pending.add(new PrizeView(0, p.itemId(), p.count(), false));
        }

        DoorGameManager.Run run = DoorGameManager.runOf(player.m_20148_());
        // No active run: send the idle shape but keep the real clock, balance, pickup list and
        // notice.
        if (run == null) {
            return new ClientboundDoorGamePacket(false, 1, -1, List.of(), List.of(),
                    0, false, false, false, false, 0, 0, freeIn, balance, pending, notice);
        }

        List<PrizeView> doors = new ArrayList<>();
        for (DoorGameManager.Prize p : run.revealedDoors()) {
            doors.add(new PrizeView(p.coins(), p.itemId(), p.count(), p.guard()));
        }
        List<PrizeView> loot = new ArrayList<>();
        for (DoorGameManager.Prize p : run.loot()) {
            loot.add(new PrizeView(p.coins(), p.itemId(), p.count(), p.guard()));
        }
        return new ClientboundDoorGamePacket(true, run.level(), run.openedDoor(),
                doors, loot, run.coins(), run.over(), run.busted(), run.completed(),
                DoorGameManager.isSafeLevel(run.level()), run.ransom(), run.timesCaught(),
                freeIn, balance, pending, notice);
    }

    public static void encode(ClientboundDoorGamePacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.running);
        buf.m_130130_(p.level);
        // opened is -1 when no door is open; it goes out shifted by one, and decode subtracts one.
        buf.m_130130_(p.opened + 1);
        writePrizes(buf, p.doors);
        writePrizes(buf, p.loot);
        buf.m_130103_(p.coins);
        buf.writeBoolean(p.over);
        buf.writeBoolean(p.busted);
        buf.writeBoolean(p.completed);
        buf.writeBoolean(p.safeLevel);
        // Negative ransom, catch count, free-run ticks and balance are sent as 0, so decode never
        // yields a negative for these; coins above is sent unclamped.
        buf.m_130103_(Math.max(0, p.ransom));
        buf.m_130130_(Math.max(0, p.timesCaught));
        buf.m_130103_(Math.max(0, p.freeRunTicks));
        buf.m_130103_(Math.max(0, p.balance));
        writePrizes(buf, p.pending);
        // Presence flag for the nullable notice; decode reads the enum only when this flag is
        // true.
        buf.writeBoolean(p.notice != null);
        if (p.notice != null) {
            buf.m_130068_(p.notice);
        }
    }

    public static ClientboundDoorGamePacket decode(FriendlyByteBuf buf) {
        // Arguments are read left to right, so this list must match encode's write order field for
        // field.
        return new ClientboundDoorGamePacket(
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130242_() - 1,
                readPrizes(buf),
                readPrizes(buf),
                buf.m_130258_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130242_(),
                buf.m_130258_(),
                buf.m_130258_(),
                readPrizes(buf),
                buf.readBoolean() ? buf.m_130066_(TransactionResult.class) : null);
    }

    /**
     * Per prize: coins clamped at 0, a flag for the nullable item id, the id when present, count
     * clamped at 0, then the guard flag; readPrizes mirrors this.
     */
    private static void writePrizes(FriendlyByteBuf buf, List<PrizeView> prizes) {
        buf.m_130130_(prizes.size());
        for (PrizeView p : prizes) {
            buf.m_130103_(Math.max(0, p.coins()));
            buf.writeBoolean(p.itemId() != null);
            if (p.itemId() != null) {
                buf.m_130085_(p.itemId());
            }
            buf.m_130130_(Math.max(0, p.count()));
            buf.writeBoolean(p.guard());
        }
    }

    private static List<PrizeView> readPrizes(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<PrizeView> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long coins = buf.m_130258_();
            // A false flag leaves id null, matching a prize sent without an item.
            ResourceLocation id = buf.readBoolean() ? buf.m_130281_() : null;
            out.add(new PrizeView(coins, id, buf.m_130242_(), buf.readBoolean()));
        }
        return out;
    }
}
