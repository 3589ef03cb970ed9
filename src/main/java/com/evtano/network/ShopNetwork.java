/*
 * Registers one Forge SimpleChannel with 27 message types and holds the server-side logic that
 * answers client requests for the shop, the Prisma features and the casino games. Each serverbound
 * handler runs on the main thread and hands the request to a manager class such as EconomyManager,
 * PrismaManager, PokerManager, BlackjackManager, DoorGameManager, RaceManager or
 * TournamentManager. It then answers with a result packet and resends the affected state through
 * the sync and broadcast methods. Each clientbound handler only forwards the decoded packet to
 * ClientShopState, and only on the client. Sync methods target one player, broadcast methods loop
 * over every connected player, and every send goes through sendTo.
 */
package com.evtano.network;

import com.evtano.EvtaNo;
import com.evtano.blackjack.BlackjackTable;
import com.evtano.client.ClientShopState;
import com.evtano.config.ShopConfig;
import com.evtano.economy.BlackjackManager;
import com.evtano.economy.DoorGameManager;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PokerManager;
import com.evtano.economy.PrismaManager;
import com.evtano.economy.RaceManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TournamentManager;
import com.evtano.economy.TransactionResult;
import com.evtano.network.packet.ClientboundBalancePacket;
import com.evtano.network.packet.ClientboundBlackjackPacket;
import com.evtano.network.packet.ClientboundCasinoEvictPacket;
import com.evtano.network.packet.ClientboundCatalogPacket;
import com.evtano.network.packet.ClientboundDiscountShopPacket;
import com.evtano.network.packet.ClientboundDoorGamePacket;
import com.evtano.network.packet.ClientboundNightShopPacket;
import com.evtano.network.packet.ClientboundOpenShopPacket;
import com.evtano.network.packet.ClientboundPokerStatePacket;
import com.evtano.network.packet.ClientboundPriceUpdatedPacket;
import com.evtano.network.packet.ClientboundPrismaPacket;
import com.evtano.network.packet.ClientboundPrismaResultPacket;
import com.evtano.network.packet.ClientboundRaceResultPacket;
import com.evtano.network.packet.ClientboundSpinResultPacket;
import com.evtano.network.packet.ClientboundTournamentPacket;
import com.evtano.network.packet.ClientboundTransactionPacket;
import com.evtano.network.packet.ClientboundWheelPoolPacket;
import com.evtano.network.packet.ServerboundBlackjackActionPacket;
import com.evtano.network.packet.ServerboundBuyPacket;
import com.evtano.network.packet.ServerboundDoorGamePacket;
import com.evtano.network.packet.ServerboundOpenShopPacket;
import com.evtano.network.packet.ServerboundPokerActionPacket;
import com.evtano.network.packet.ServerboundPrismaActionPacket;
import com.evtano.network.packet.ServerboundRaceBetPacket;
import com.evtano.network.packet.ServerboundSellPacket;
import com.evtano.network.packet.ServerboundSetPricePacket;
import com.evtano.network.packet.ServerboundTournamentJoinPacket;
import com.evtano.shop.DiscountShopManager;
import com.evtano.shop.NightShopManager;
import com.evtano.shop.PrismaShopManager;
import com.evtano.shop.ShopCatalog;
import com.evtano.shop.ShopCategory;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Netzwerk-Registrierung: der Kanal, alle Pakete und die server-seitigen Handler;
 * der Katalog geht in Chunks an den Client.
 */
public final class ShopNetwork {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ShopNetwork() {}

    /**
     * Both accept predicates below compare against this exact string, so a peer that announces any
     * other value is refused on either side.
     */
    private static final String PROTOCOL_VERSION = "1";

    /** Einträge pro Katalog-Paket. */
    private static final int CHUNK_SIZE = 400;

    /**
     * The channel is named EvtaNo.id("main"). The supplier reports PROTOCOL_VERSION, and the two
     * predicates decide which client and server versions are accepted; both require equality.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvtaNo.id("main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Meldet alle Pakete am Kanal an; die IDs folgen der Reihenfolge der Anmeldung.
     */
    public static void register() {
        // Each registration takes the current id and then increments it, so inserting, removing or
        // reordering a registration shifts the id of every later packet. Client and server both
        // run this method, which keeps their ids aligned: the catalog packet gets 0, the
        // clientbound door game packet 25 and the serverbound open-shop packet 26.
        int id = 0;

        CHANNEL.messageBuilder(ClientboundCatalogPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundCatalogPacket::encode)
                .decoder(ClientboundCatalogPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    // Clientbound handlers pass the decoded message through handleOnClient, so
                    // ClientShopState is reached only on the client; the packet is marked handled
                    // either way.
                    handleOnClient(() -> ClientShopState.acceptCatalog(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundNightShopPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundNightShopPacket::encode)
                .decoder(ClientboundNightShopPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptNightShop(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundDiscountShopPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundDiscountShopPacket::encode)
                .decoder(ClientboundDiscountShopPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptDiscountShop(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundBalancePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundBalancePacket::encode)
                .decoder(ClientboundBalancePacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptBalance(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundPriceUpdatedPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundPriceUpdatedPacket::encode)
                .decoder(ClientboundPriceUpdatedPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptPriceUpdate(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundTransactionPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundTransactionPacket::encode)
                .decoder(ClientboundTransactionPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptTransaction(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundOpenShopPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundOpenShopPacket::encode)
                .decoder(ClientboundOpenShopPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.openScreen(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundTournamentPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundTournamentPacket::encode)
                .decoder(ClientboundTournamentPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptTurnier(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        // The tournament join request is the first serverbound type registered, and it is handled
        // inline instead of in a helper method.
        CHANNEL.messageBuilder(ServerboundTournamentJoinPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundTournamentJoinPacket::encode)
                .decoder(ServerboundTournamentJoinPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    // When no sending player is attached, the handler does nothing but still marks
                    // the packet handled; every serverbound handler below follows the same
                    // pattern.
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        // darfRebuy picks the branch. A player for whom it returns true goes to
                        // rebuy, any other player to beitreten, and both calls return the text for
                        // the player.
                        String antwort = TournamentManager.darfRebuy(sender.m_20148_())
                                ? TournamentManager.rebuy(sender)
                                : TournamentManager.beitreten(sender);
                        // The returned string is wrapped in a plain-text Component and handed to
                        // the sender. The player's tournament packet and balance follow, so the
                        // client shows the state after the join or rebuy.
                        sender.m_213846_(net.minecraft.network.chat.Component.m_237113_(antwort));
                        sendTo(sender, ClientboundTournamentPacket.of(sender));
                        syncBalance(sender);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundBlackjackPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundBlackjackPacket::encode)
                .decoder(ClientboundBlackjackPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptBlackjack(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundBlackjackActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundBlackjackActionPacket::encode)
                .decoder(ServerboundBlackjackActionPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handleBlackjack(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundCasinoEvictPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundCasinoEvictPacket::encode)
                .decoder(ClientboundCasinoEvictPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    // The evict packet carries nothing this handler reads; it only triggers
                    // ClientShopState.evictFromCasino.
                    handleOnClient(ClientShopState::evictFromCasino);
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundBuyPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundBuyPacket::encode)
                .decoder(ServerboundBuyPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handleBuy(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundSellPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundSellPacket::encode)
                .decoder(ServerboundSellPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handleSell(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundPrismaPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundPrismaPacket::encode)
                .decoder(ClientboundPrismaPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptPrisma(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundPrismaResultPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundPrismaResultPacket::encode)
                .decoder(ClientboundPrismaResultPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptPrismaResult(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundWheelPoolPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundWheelPoolPacket::encode)
                .decoder(ClientboundWheelPoolPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptWheelPool(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundSpinResultPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundSpinResultPacket::encode)
                .decoder(ClientboundSpinResultPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptSpinResult(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundPrismaActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundPrismaActionPacket::encode)
                .decoder(ServerboundPrismaActionPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handlePrismaAction(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundSetPricePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundSetPricePacket::encode)
                .decoder(ServerboundSetPricePacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handleSetPrice(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundRaceBetPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundRaceBetPacket::encode)
                .decoder(ServerboundRaceBetPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handleRaceBet(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundRaceResultPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundRaceResultPacket::encode)
                .decoder(ClientboundRaceResultPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptRaceResult(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundPokerActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundPokerActionPacket::encode)
                .decoder(ServerboundPokerActionPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handlePokerAction(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundPokerStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundPokerStatePacket::encode)
                .decoder(ClientboundPokerStatePacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptPokerState(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ServerboundDoorGamePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundDoorGamePacket::encode)
                .decoder(ServerboundDoorGamePacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        handleDoorGame(sender, msg);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(ClientboundDoorGamePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundDoorGamePacket::encode)
                .decoder(ClientboundDoorGamePacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    handleOnClient(() -> ClientShopState.acceptDoorGame(msg));
                    ctx.get().setPacketHandled(true);
                })
                .add();

        // The last registration uses id without incrementing it. A packet added after this one
        // needs id++ here first, or two types would share id 26.
        CHANNEL.messageBuilder(ServerboundOpenShopPacket.class, id, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerboundOpenShopPacket::encode)
                .decoder(ServerboundOpenShopPacket::decode)
                .consumerMainThread((msg, ctx) -> {
                    ServerPlayer sender = ctx.get().getSender();
                    if (sender != null) {
                        openShop(sender);
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
    }

    /** Führt client-seitigen Code aus — nur auf dem Client geladen (DistExecutor). */
    private static void handleOnClient(Runnable action) {
        // unsafeRunWhenOn takes a supplier of a Runnable, and the outer lambda is only evaluated
        // on the physical client. On a dedicated server the action, and with it any
        // ClientShopState call, never runs.
        DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> action.run());
    }

    /** Server-seitige Kaufbehandlung. */
    private static void handleBuy(ServerPlayer player, ServerboundBuyPacket packet) {
        // Item id, amount and source go to EconomyManager.buy exactly as the client sent them, and
        // that method alone decides success, units and total.
        EconomyManager.Outcome outcome = EconomyManager.buy(player, packet.itemId(), packet.amount(), packet.source());

        // The buyer always gets a transaction packet, on success and on failure; the flag true
        // marks it as a purchase, and handleSell sends false.
        sendTo(player, new ClientboundTransactionPacket(
                outcome.result(), true, packet.itemId(), outcome.units(), outcome.totalAmount()));

        // The balance is resent after the transaction packet, so the client receives the result
        // before the new balance.
        syncBalance(player);
        // Only successful discount or night purchases reach other players, because those shop
        // packets carry remaining purchase counts and sold flags that a purchase changes for
        // everyone. A failed purchase, or one from another source, updates only the buyer.
        if (outcome.ok() && packet.source() == ServerboundBuyPacket.Source.DISCOUNT) {
            broadcastDiscountShop(player.f_8924_);
        } else if (outcome.ok() && packet.source() == ServerboundBuyPacket.Source.NIGHT) {
            broadcastNightShop(player.f_8924_);
        }
    }

    /** Server-seitige Ankaufbehandlung. Kein Broadcast. */
    private static void handleSell(ServerPlayer player, ServerboundSellPacket packet) {
        // The sale outcome is reported with the flag false and the sold item id, then the seller's
        // balance follows; no other player is told.
        EconomyManager.Outcome outcome = EconomyManager.sell(player, packet.itemId(), packet.amount());

        sendTo(player, new ClientboundTransactionPacket(
                outcome.result(), false, packet.itemId(), outcome.units(), outcome.totalAmount()));

        syncBalance(player);
    }

    /**
     * Server-seitig die Schranke prüfen und dann erst sichtbar machen.
     */
    private static void openShop(ServerPlayer player) {
        // Access is granted when the config allows the shop anywhere or when the player passes the
        // configured admin permission level, which is the same test isAdmin applies.
        boolean allowed = ShopConfig.C.allowShopAnywhere.get()
                || player.m_20310_(ShopConfig.C.adminPermissionLevel.get());
        if (!allowed) {
            // A refused player gets a SHOP_CLOSED transaction with item id none and zero amounts,
            // and no shop data is sent.
            sendTo(player, new ClientboundTransactionPacket(
                    TransactionResult.SHOP_CLOSED, true, EvtaNo.id("none"), 0, 0L));
            return;
        }
        // All state is sent before the open packet, so by the time the screen opens the client has
        // already been sent the catalog, both offer lists, the Prisma state, the balance and the
        // door game.
        syncEverything(player);
        // The open packet carries the currency symbol and name from config, plus the isAdmin
        // result for this player.
        sendTo(player, new ClientboundOpenShopPacket(
                ShopConfig.C.currencySymbol.get(), ShopConfig.C.currencyName.get(), isAdmin(player)));
    }

    /** Türspiel-Aktion des Spielers; nur Fehlschläge gehen als Hinweis zurück. */
    private static void handleDoorGame(ServerPlayer player,
                                       com.evtano.network.packet.ServerboundDoorGamePacket p) {
        // This switch expression has no default, so it must cover every action constant, and a new
        // constant will not compile until it is handled here. REFRESH calls nothing and yields
        // null.
        TransactionResult notice = switch (p.action()) {
            case START -> DoorGameManager.start(player);
            case OPEN -> DoorGameManager.open(player, p.door());
            case ADVANCE -> DoorGameManager.advance(player);
            case CASH_OUT -> DoorGameManager.cashOut(player);
            case REFRESH -> null;
            case RANSOM -> DoorGameManager.ransom(player);
            case COLLECT -> DoorGameManager.collect(player);
            case GIVE_UP -> DoorGameManager.giveUp(player);
        };
        // Only a failed result becomes a notice. A null or successful result sends the state
        // without one: a successful OPEN just refreshes the view, while a failed OPEN carries its
        // TransactionResult.
        syncDoorGame(player, notice != null && !notice.ok() ? notice : null);
        syncBalance(player);
    }

    /**
     * This overload sends the door game state without a notice; syncEverything uses it.
     */
    public static void syncDoorGame(ServerPlayer player) { syncDoorGame(player, null); }

    public static void syncDoorGame(ServerPlayer player, TransactionResult notice) {
        // ClientboundDoorGamePacket.of builds the packet from the player and the optional notice.
        sendTo(player, com.evtano.network.packet.ClientboundDoorGamePacket.of(player, notice));
    }

    /** Poker-Aktion des Spielers. Stakes ohne festen Tisch gehören zum Turnier und gehen an
     *  den {@link TournamentManager}; Aktionen an festen Tischen gehen an den
     *  {@link PokerManager}, danach bekommen alle Spieler den neuen Stand. */
    private static void handlePokerAction(ServerPlayer player,
                                          com.evtano.network.packet.ServerboundPokerActionPacket p) {
        PokerManager.Stakes stakes = p.stakes();
        // Stakes for which fest() is false are handled by the tournament. That branch returns
        // early, so tournament actions never resend the balance or broadcast the fixed tables
        // here.
        if (!stakes.fest()) {
            switch (p.action()) {
                case FOLD -> TournamentManager.act(player, com.evtano.poker.PokerTable.Act.FOLD, 0);
                case CHECK -> TournamentManager.act(player, com.evtano.poker.PokerTable.Act.CHECK, 0);
                case CALL -> TournamentManager.act(player, com.evtano.poker.PokerTable.Act.CALL, 0);
                case RAISE -> TournamentManager.act(player, com.evtano.poker.PokerTable.Act.RAISE, p.amount());
                case ALL_IN -> TournamentManager.act(player, com.evtano.poker.PokerTable.Act.ALL_IN, p.amount());
                // REFRESH resends the tournament tables through sendeTische, using the server of
                // the acting player.
                case REFRESH -> TournamentManager.sendeTische(player.f_8924_);
                case WATCH -> TournamentManager.zuschauer(player, true, player.f_8924_);
                case UNWATCH -> TournamentManager.zuschauer(player, false, player.f_8924_);
                // Leaving first sends the answer text to the player, then the player's own
                // tournament packet, then the tables to everyone, so the other players see the
                // freed seat.
                case LEAVE_TOURNAMENT -> {
                    String antwort = TournamentManager.verlassen(player);
                    player.m_213846_(net.minecraft.network.chat.Component.m_237113_(antwort));
                    sendTo(player, com.evtano.network.packet.ClientboundTournamentPacket.of(player));
                    TournamentManager.sendeTische(player.f_8924_);
                }
                // Fixed-table actions such as SIT, DEAL or ADD_BOT do nothing for tournament
                // stakes.
                default -> { }
            }
            return;
        }
        // For a fixed table, RAISE and ALL_IN pass the amount from the client and the other
        // betting moves pass 0; SIT and REMOVE_BOT use the seat from the packet.
        switch (p.action()) {
            case FOLD -> PokerManager.act(player, stakes, com.evtano.poker.PokerTable.Act.FOLD, 0);
            case CHECK -> PokerManager.act(player, stakes, com.evtano.poker.PokerTable.Act.CHECK, 0);
            case CALL -> PokerManager.act(player, stakes, com.evtano.poker.PokerTable.Act.CALL, 0);
            case RAISE -> PokerManager.act(player, stakes, com.evtano.poker.PokerTable.Act.RAISE, p.amount());
            case ALL_IN -> PokerManager.act(player, stakes, com.evtano.poker.PokerTable.Act.ALL_IN, p.amount());
            case SIT -> PokerManager.join(player, stakes, p.seat());
            case LEAVE -> PokerManager.leave(player, stakes);
            case ADD_BOT -> PokerManager.addBot(player, stakes);
            case REMOVE_BOT -> PokerManager.removeBot(player, stakes, p.seat());
            case DEAL -> PokerManager.deal(player, stakes);
            // WATCH, UNWATCH, LEAVE_TOURNAMENT and REFRESH do nothing at a fixed table, but they
            // still lead to the resync below.
            default -> { }
        }
        // After any fixed-table action the actor's balance is resent, and every player gets the
        // state of all fixed tables, because one move changes what everyone at that table sees.
        syncBalance(player);
        broadcastPoker(player.f_8924_);
    }

    /** Sendet allen Spielern das Turnier-Paket. */
    public static void broadcastTurnier(MinecraftServer server) {
        // Each connected player gets a packet built for them by ClientboundTournamentPacket.of.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            sendTo(p, ClientboundTournamentPacket.of(p));
        }
    }

    /**
     * Sendet jedem Spieler das Turnier-Paket und den Stand aller festen Poker-Tische.
     * Der ausstehende Hinweis geht nur an den Tisch, an dem der Spieler sitzt, oder an
     * alle Tische, wenn er nirgends sitzt.
     */
    public static void broadcastPoker(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            sendTo(p, ClientboundTournamentPacket.of(p));
            // at is the stakes of the table the player is tied to, or null when there is none.
            PokerManager.Stakes at = PokerManager.stakesOf(p.m_20148_());
            // The notice and its amount are read once per player, before the table loop, so every
            // table packet for that player is built from the same pair.
            int notice = PokerManager.takeNotice(p.m_20148_()).ordinal();
            long amount = PokerManager.takeNoticeAmount(p.m_20148_());
            for (PokerManager.Stakes stakes : PokerManager.Stakes.values()) {
                if (!stakes.fest()) {
                    continue;
                }
                com.evtano.poker.PokerTable table = PokerManager.table(stakes);
                // A player seated at stakes A gets the notice only in A's packet, and the other
                // tables carry 0 for both values. A player seated nowhere (at is null) gets it on
                // every fixed table.
                boolean mine = at == null || at == stakes;
                // Each table packet also carries this player's seat, queue status and host flag
                // for that table.
                sendTo(p, ClientboundPokerStatePacket.of(table, stakes,
                        table.seatOf(p.m_20148_()), table.isQueued(p.m_20148_()),
                        PokerManager.isHost(p, stakes),
                        mine ? notice : 0, mine ? amount : 0));
            }
        }
    }

    /** Race-Wette des Spielers; das Ergebnis geht an ihn zurück. */
    private static void handleRaceBet(ServerPlayer player, ServerboundRaceBetPacket packet) {
        // Lane and stake are passed on as the client sent them; RaceManager.bet checks them and
        // produces the whole outcome.
        RaceManager.RaceOutcome outcome = RaceManager.bet(player, packet.lane(), packet.stake());
        // The full outcome, including seed, place, payout and finish order, goes only to the
        // bettor, followed by the bettor's balance.
        sendTo(player, new ClientboundRaceResultPacket(
                outcome.result(), outcome.seed(), outcome.lane(), outcome.stake(),
                outcome.place(), outcome.payout(), outcome.finishOrder()));
        syncBalance(player);
    }

    /** Prisma-Aktion des Spielers — Feedback an den Spieler, nicht der ganze Shop. */
    private static void handlePrismaAction(ServerPlayer player, ServerboundPrismaActionPacket packet) {
        // Every branch that does not return assigns result, which then drives the shared feedback
        // below.
        TransactionResult result;
        switch (packet.action()) {
            // Buying or selling Prismas through this packet is answered with INVALID_AMOUNT
            // without calling PrismaManager.
            case BUY_PRISMAS -> result = TransactionResult.INVALID_AMOUNT;
            case SELL_PRISMAS -> result = TransactionResult.INVALID_AMOUNT;
            case BUY_NIGHT_SLOT -> {
                // Only this player's night shop is resent, because the number of visible slots
                // comes from nightSlotsFor for this player's id.
                result = PrismaManager.buyNightSlot(player);
                if (result.ok()) {
                    syncNightShop(player);   // neuer Kauf = ein Shop-Slot mehr aufgedeckt
                }
            }
            case BUY_DISCOUNT_SLOTS -> {
                result = PrismaManager.buyDiscountSlots(player);
                if (result.ok()) {
                    syncDiscountShop(player);  // mehr Deal-Slots = weitere Rabatte aufgedeckt
                }
            }
            // No shop is resent for permanent access; the syncPrisma call below carries
            // hasPermanentCasinoAccess to the client.
            case BUY_PERMANENT_ACCESS -> result = PrismaManager.buyPermanentAccess(player);
            case SPIN -> {
                // Das Drehen hat ein eigenes Ergebnispaket.
                PrismaManager.SpinOutcome spin = PrismaManager.spin(player);
                // Spins return before the shared result packet, so a spin produces a spin result,
                // the Prisma state and the balance, but no ClientboundPrismaResultPacket.
                sendTo(player, new ClientboundSpinResultPacket(spin.result(),
                        spin.prize(), spin.tier(), spin.wasFree()));
                syncPrisma(player);
                syncBalance(player);
                return;
            }
            case CLAIM -> {
                // Abholen ohne Ergebnispaket, nur den Prisma-Stand aktualisieren.
                PrismaManager.claimIfDue(player);
                syncPrisma(player);
                return;
            }
            // Any action constant not listed above is answered with INVALID_AMOUNT.
            default -> result = TransactionResult.INVALID_AMOUNT;
        }
        // Betrag und Kosten nur bei Erfolg melden.
        long amount = result.ok() ? prismaFeedbackAmount(packet) : 0L;
        long cost = result.ok() ? prismaFeedbackCost(packet, amount) : 0L;
        // The result packet is sent before the Prisma state and the balance, so the client sees
        // the feedback first.
        sendTo(player, new ClientboundPrismaResultPacket(result, packet.action(), amount, cost));
        syncPrisma(player);
        syncBalance(player);
    }

    /**
     * Maps the action to a reported unit count; actions without a slot or access purchase count 0.
     */
    private static long prismaFeedbackAmount(ServerboundPrismaActionPacket packet) {
        // Ein Nacht-Slot bzw. der dauerhafte Zugang zählt einfach, Rabatt-Slots nach Config.
        return switch (packet.action()) {
            case BUY_NIGHT_SLOT -> 1;
            case BUY_DISCOUNT_SLOTS -> ShopConfig.C.prismaDiscountSlotsPerPrisma.get();
            case BUY_PERMANENT_ACCESS -> 1;
            default -> 0;
        };
    }

    /**
     * The cost depends only on the action. The values are fixed numbers here and are not read from
     * config or from PrismaManager.price().
     */
    private static long prismaFeedbackCost(ServerboundPrismaActionPacket packet, long amount) {
        // Feste Kosten je Aktion.
        return switch (packet.action()) {
            case BUY_PRISMAS -> 0;
            case SELL_PRISMAS -> 0;
            case BUY_NIGHT_SLOT -> 1_000_000;
            case BUY_DISCOUNT_SLOTS -> 1_000_000;
            case BUY_PERMANENT_ACCESS -> 5_000_000;
            default -> 0;
        };
    }

    /** Sendet dem Spieler den Glücksrad-Pool. */
    public static void syncWheelPool(ServerPlayer player) {
        // Each tier's list is taken with tiers.get(t.ordinal()), so buildTiers has to return one
        // list per Tier in enum order.
        List<List<ShopEntry>> tiers = PrismaManager.buildTiers(player.f_8924_);
        // Seed aus der aktuellen Spielzeit; außer der Nacht-Stufe wird jede Stufe
        // auf 64 zufällig gewählte Einträge gekürzt.
        java.util.Random randomSeed = new java.util.Random(player.f_8924_.m_129783_().m_46467_());
        List<List<ResourceLocation>> out = new ArrayList<>();
        for (PrismaManager.Tier t : PrismaManager.Tier.values()) {
            List<ShopEntry> source = tiers.get(t.ordinal());
            List<ResourceLocation> ids = new ArrayList<>();
            // Only a tier other than NIGHT_POOL with more than SAMPLE_PER_TIER entries is sampled.
            // A tier with SAMPLE_PER_TIER + 10 entries sends SAMPLE_PER_TIER random ids; a tier
            // with SAMPLE_PER_TIER entries or fewer sends all of them in their original order.
            if (t != PrismaManager.Tier.NIGHT_POOL && source.size() > ClientboundWheelPoolPacket.SAMPLE_PER_TIER) {
                // The shuffle runs on a copy, so the list returned by buildTiers keeps its order.
                List<ShopEntry> shuffle = new ArrayList<>(source);
                java.util.Collections.shuffle(shuffle, randomSeed);
                for (int i = 0; i < ClientboundWheelPoolPacket.SAMPLE_PER_TIER; i++) {
                    ids.add(shuffle.get(i).itemId());
                }
            } else {
                for (ShopEntry e : source) {
                    ids.add(e.itemId());
                }
            }
            // out is filled in Tier order, so the client can look up each tier's ids by ordinal.
            out.add(ids);
        }
        sendTo(player, new ClientboundWheelPoolPacket(out));
    }

    /** Sendet allen Spielern den Glücksrad-Pool. */
    public static void broadcastWheelPool(MinecraftServer server) {
        // Each player's pool is built separately, but players handled at the same game time share
        // the seed.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncWheelPool(player);
        }
    }

    /** Sendet dem Spieler den Prisma-Stand: Saldo, Kauf-Slots, Casino-Zugang, Timer und
     *  Freispiel-Fenster, dazu den Glücksrad-Pool. */
    public static void syncPrisma(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        ShopSavedData data = ShopSavedData.get(server);
        UUID id = player.m_20148_();
        // The wheel pool is rebuilt and sent before the Prisma packet, so every call to syncPrisma
        // also resends the pool.
        syncWheelPool(player);
        // Values come from the saved data, PrismaManager, PrismaShopManager and config; the two
        // timers are measured against the same game-time value, and the price is cast to int.
        sendTo(player, new ClientboundPrismaPacket(
                data.getPrismas(id),
                PrismaManager.nightSlotsFor(data, id),
                ShopConfig.C.prismaNightSlotMax.get(),
                PrismaManager.discountSlotsFor(data, id),
                ShopConfig.C.prismaDiscountSlotMax.get(),
                PrismaShopManager.isOpenFor(server, id),
                data.hasPermanentCasinoAccess(id),
                PrismaShopManager.ticksUntilChange(server),
                PrismaShopManager.currentCycle(server),
                data.freeSpinTicksLeft(id, server.m_129783_().m_46467_()),
                data.freeDoorRunTicksLeft(id, server.m_129783_().m_46467_()),
                (int) PrismaManager.price()));
    }

    /** Sendet allen Spielern den Prisma-Stand. */
    public static void broadcastPrisma(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncPrisma(player);
        }
    }

    /** Admin ist, wer die konfigurierte Berechtigungsstufe hat. */
    public static boolean isAdmin(ServerPlayer player) {
        // openShop, handleSetPrice and the open-shop packet all use this permission-level check.
        return player.m_20310_(ShopConfig.C.adminPermissionLevel.get());
    }

    /**
     * Wendet einen Preis-Override an (nur Admins); ein negativer Preis entfernt ihn.
     * Danach gehen Katalog, Shops und Glücksrad-Pool neu an alle.
     */
    private static void handleSetPrice(ServerPlayer player, ServerboundSetPricePacket packet) {
        // A non-admin gets SHOP_CLOSED for the requested item, and no data changes.
        if (!isAdmin(player)) {
            sendTo(player, new ClientboundTransactionPacket(
                    TransactionResult.SHOP_CLOSED, true, packet.itemId(), 0, 0L));
            return;
        }

        MinecraftServer server = player.f_8924_;
        ShopSavedData data = ShopSavedData.get(server);

        // A negative buy price such as -1 clears the override by storing null. Zero or any
        // positive price is stored as a new override whose second value is -1.
        if (packet.buyPrice() < 0) {
            data.setOverride(packet.itemId(), null);
        } else {
            data.setOverride(packet.itemId(), new ShopSavedData.PriceOverride(packet.buyPrice(), -1));
        }
        // The catalog is rebuilt before anything is broadcast, so the catalog, the offer lists and
        // the wheel pool sent below already use the new price.
        ShopCatalog.rebuild(server);

        // Every connected player receives the updated data, not only the admin who made the
        // change.
        broadcastCatalog(server);
        broadcastNightShop(server);
        broadcastDiscountShop(server);
        broadcastWheelPool(server);
        // The confirmation echoes the requested buy price, so after a clear it carries the
        // negative value.
        sendTo(player, new ClientboundPriceUpdatedPacket(packet.itemId(), packet.buyPrice()));
    }

    /**
     * Führt eine Blackjack-Aktion aus, rechnet eine fertige Runde ab und sendet allen den
     * neuen Stand. Eine Ausnahme im Spielzug wird geloggt und dem Spieler als Fehler
     * gemeldet, statt den Server-Thread abzubrechen.
     */
    private static void handleBlackjack(ServerPlayer player, ServerboundBlackjackActionPacket packet) {
        TransactionResult result;
        try {
            // This switch expression has no default, so it must name every action. REQUEST_STATE
            // changes nothing and counts as SUCCESS, so the player just receives the current
            // table.
            result = switch (packet.action()) {
                case REQUEST_STATE -> TransactionResult.SUCCESS;
                // SIT passes the packet value cast to int, while BET passes it unchanged.
                case SIT -> BlackjackManager.join(player, (int) packet.value());
                case LEAVE -> BlackjackManager.leave(player);
                case BET -> BlackjackManager.bet(player, packet.value());
                case CLEAR_BET -> BlackjackManager.clearBet(player);
                case UNDO_CHIP -> BlackjackManager.undoChip(player);
                case REPEAT_BET -> BlackjackManager.repeatBet(player);
                case READY -> BlackjackManager.ready(player);
                case INSURANCE -> BlackjackManager.insure(player);
                case HIT -> BlackjackManager.act(player, BlackjackTable.Action.HIT);
                case STAND -> BlackjackManager.act(player, BlackjackTable.Action.STAND);
                case DOUBLE -> BlackjackManager.act(player, BlackjackTable.Action.DOUBLE);
                case SPLIT -> BlackjackManager.act(player, BlackjackTable.Action.SPLIT);
            };
        } catch (RuntimeException failure) {
            EvtaNo.LOGGER.error("VegasCraft: the blackjack action {} from {} failed",
                    packet.action(), player.m_36316_().getName(), failure);
            result = TransactionResult.RATE_LIMITED;
        }
        // settleIfDone runs after every action, failed ones included, and before the broadcast, so
        // players receive the settled round.
        BlackjackManager.settleIfDone(player.f_8924_);
        broadcastBlackjack(player.f_8924_, player, result);
        syncBalance(player);
    }

    /** Sendet jedem Spieler den Tisch aus seiner Sicht; nur der Auslöser bekommt den
     *  Fehlerhinweis. Ein Fehler beim Senden an einen Spieler hält die übrigen nicht auf. */
    public static void broadcastBlackjack(MinecraftServer server, ServerPlayer notify, TransactionResult result) {
        // The notice is ordinal + 1, so 0 can mean no notice: a failing result with ordinal 2 is
        // sent as 3, while a successful or null result, or a null notify, gives 0.
        int notice = (notify != null && result != null && !result.ok()) ? result.ordinal() + 1 : 0;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players are compared by reference, so only the triggering player gets the notice and
            // everyone else gets 0.
            int mine = p == notify ? notice : 0;
            try {
                // Each send has its own try, so a failure while building or sending one player's
                // packet is logged and the loop carries on.
                sendTo(p, ClientboundBlackjackPacket.of(p, mine));
            } catch (RuntimeException failure) {
                EvtaNo.LOGGER.error("VegasCraft: could not send the blackjack state to {}",
                        p.m_36316_().getName(), failure);
            }
        }
    }

    public static void sendTo(ServerPlayer player, Object packet) {
        // PacketDistributor.PLAYER with this supplier targets only the given player; the packet
        // must be one of the message types registered above.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void syncBalance(ServerPlayer player) {
        // The balance value is whatever EconomyManager.balance returns for the player at the
        // moment of the call.
        sendTo(player, new ClientboundBalancePacket(EconomyManager.balance(player)));
    }

    public static void syncEverything(ServerPlayer player) {
        // Sends everything in a fixed order: catalog, night shop, discount shop, Prisma state with
        // wheel pool, balance, and finally the door game without a notice.
        syncCatalog(player);
        syncNightShop(player);
        syncDiscountShop(player);
        syncPrisma(player);
        syncBalance(player);
        syncDoorGame(player);
    }

    /** Sendet dem Spieler die Rabatt-Angebote — der eigene Slot-Kauf deckt hier Rabatte auf. */
    public static void syncDiscountShop(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        ShopSavedData data = ShopSavedData.get(server);
        // limit is the per-offer purchase limit from config; visible is the number of discount
        // slots this player has unlocked.
        int limit = ShopConfig.C.discountPurchaseLimit.get();
        int visible = PrismaManager.discountSlotsFor(data, player.m_20148_());
        List<ClientboundDiscountShopPacket.Offer> offers = new ArrayList<>();
        for (DiscountShopManager.Offer o : DiscountShopManager.resolveOffers(server)) {
            // The loop stops after visible offers. With visible 2 and five resolved offers, the
            // first two in resolveOffers order are sent; with visible 0 none are sent, but the
            // packet still carries the period and the timer.
            if (offers.size() >= visible) {
                break;
            }
            offers.add(new ClientboundDiscountShopPacket.Offer(
                    o.itemId(), o.price(), o.regular(), o.percent(),
                    Math.max(0, limit - o.bought())));
        }
        sendTo(player, new ClientboundDiscountShopPacket(
                data.getDiscountPeriod(), DiscountShopManager.ticksUntilRotation(server),
                visible, offers));
    }

    /** Sendet allen verbundenen Spielern die Rabatt-Angebote. */
    public static void broadcastDiscountShop(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncDiscountShop(player);
        }
    }

    /** Sendet dem Spieler den gesamten Katalog in {@code ceil(n / CHUNK_SIZE)} Paketen.
     *
     * <p>Die Kategorien reisen im ersten Paket mit, egal wie viele Item-Chunks folgen.
     */
    public static void syncCatalog(ServerPlayer player) {
        ShopCatalog catalog = ShopCatalog.get();
        // Chunk contents follow the iteration order of allEntries().values().
        List<CatalogEntryData> all = new ArrayList<>(catalog.size());
        for (ShopEntry entry : catalog.allEntries().values()) {
            all.add(CatalogEntryData.from(entry));
        }

        List<ClientboundCatalogPacket.Category> categories = new ArrayList<>();
        for (ShopCategory category : catalog.categories()) {
            categories.add(new ClientboundCatalogPacket.Category(category.modId(), category.displayName()));
        }

        // This is ceiling division with a floor of one chunk. With 950 entries, (950 + 399) / 400
        // = 3 chunks, holding entries 0–400, 400–800 and 800–950; an empty catalog still yields
        // one chunk.
        int totalChunks = Math.max(1, (all.size() + CHUNK_SIZE - 1) / CHUNK_SIZE);
        for (int chunk = 0; chunk < totalChunks; chunk++) {
            int from = chunk * CHUNK_SIZE;
            int to = Math.min(all.size(), from + CHUNK_SIZE);
            sendTo(player, new ClientboundCatalogPacket(
                    chunk, totalChunks,
                    chunk == 0 ? categories : List.of(),
                    from >= to ? List.of() : new ArrayList<>(all.subList(from, to))));
        }
    }

    /** Sendet dem Spieler das aktuelle Nacht-Angebot (Preise, verkauft-Status, Zeitraum und Timer). */
    public static void syncNightShop(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        ShopSavedData data = ShopSavedData.get(server);
        // As with the discount shop, the number of offers this player sees is capped by their own
        // unlocked night slots.
        int visible = PrismaManager.nightSlotsFor(data, player.m_20148_());
        List<ClientboundNightShopPacket.Offer> offers = new ArrayList<>();
        for (ShopEntry entry : NightShopManager.resolveOffers(server)) {
            if (offers.size() >= visible) {
                break;
            }
            // Each offer carries the night price, the regular buy price and the sold flag that the
            // saved data holds for that item.
            offers.add(new ClientboundNightShopPacket.Offer(
                    entry.itemId(), NightShopManager.offerPrice(entry), entry.buyPrice(),
                    ShopSavedData.get(server).isNightShopSold(entry.itemId())));
        }
        // Period and ticks until rotation are sent even when no offers are visible.
        sendTo(player, new ClientboundNightShopPacket(
                data.getNightShopPeriod(),
                NightShopManager.ticksUntilRotation(server), visible, offers));
    }

    /** Sendet allen Spielern den Nacht-Shop. */
    public static void broadcastNightShop(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncNightShop(player);
        }
    }

    /** Sendet Katalog, Nacht- und Rabatt-Shop an alle verbundenen Spieler. */
    public static void broadcastCatalog(MinecraftServer server) {
        // Each player gets the catalog chunks first, then the night shop, then the discount shop.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncCatalog(player);
            syncNightShop(player);
            syncDiscountShop(player);
        }
    }
}
