/*
 * Defines every shop setting as one Forge config spec and keeps the typed value handles in a
 * single shared instance, C, which other code reads through calls such as C.maxPrice.get(). The
 * static initializer runs the builder once. The private constructor registers the options in fixed
 * sections (economy, pricing, content, moditems, nightshop, discountshop, prismashop, security) by
 * pairing each push with a pop. SPEC is the built spec that those handles belong to.
 * tagMultiplierMap is the one piece of logic here: it turns the raw "tag=factor" strings into a
 * lookup map each time it is called.
 */
package com.evtano.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Gesamte Konfiguration des Shops.
 */
public final class ShopConfig {

    /**
     * Comes from the same builder run as C, so every handle held by C belongs to exactly this spec
     * and not to any other.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ShopConfig C;

    static {
        // configure hands a fresh builder to the private constructor, builds the spec after the
        // constructor returns, and returns both as a pair. This is the only place the constructor
        // runs, so C is the only instance.
        Pair<ShopConfig, ForgeConfigSpec> pair =
                new ForgeConfigSpec.Builder().configure(ShopConfig::new);
        C = pair.getLeft();
        SPEC = pair.getRight();
    }

    // economy
    public final ForgeConfigSpec.DoubleValue startingBalance;
    public final ForgeConfigSpec.DoubleValue maxBalance;
    public final ForgeConfigSpec.ConfigValue<String> currencyName;
    public final ForgeConfigSpec.ConfigValue<String> currencySymbol;
    public final ForgeConfigSpec.BooleanValue allowPlayerTransfers;

    // pricing
    public final ForgeConfigSpec.DoubleValue basePrice;
    public final ForgeConfigSpec.DoubleValue sellMargin;
    public final ForgeConfigSpec.IntValue enchantmentSellBonus;
    public final ForgeConfigSpec.DoubleValue minPrice;
    public final ForgeConfigSpec.DoubleValue maxPrice;
    public final ForgeConfigSpec.DoubleValue rarityCommon;
    public final ForgeConfigSpec.DoubleValue rarityUncommon;
    public final ForgeConfigSpec.DoubleValue rarityRare;
    public final ForgeConfigSpec.DoubleValue rarityEpic;
    public final ForgeConfigSpec.DoubleValue stackSizeOneMultiplier;
    public final ForgeConfigSpec.DoubleValue damageableMultiplier;
    public final ForgeConfigSpec.DoubleValue foodMultiplier;
    public final ForgeConfigSpec.DoubleValue fireResistantMultiplier;
    public final ForgeConfigSpec.DoubleValue enchantabilityWeight;
    public final ForgeConfigSpec.DoubleValue durabilityWeight;
    public final ForgeConfigSpec.DoubleValue modUnknownMultiplier;
    public final ForgeConfigSpec.BooleanValue useExternalRarityMods;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> tagMultipliers;

    // content
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> blacklist;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> blacklistedMods;
    public final ForgeConfigSpec.BooleanValue sellAnythingNotBlacklisted;
    public final ForgeConfigSpec.BooleanValue allowSellingDamagedItems;
    public final ForgeConfigSpec.BooleanValue allowSellingNbtItems;

    // modding
    public final ForgeConfigSpec.BooleanValue modItemsNightShopOnly;
    public final ForgeConfigSpec.DoubleValue modWeaponMultiplier;
    public final ForgeConfigSpec.DoubleValue modOreMultiplier;
    public final ForgeConfigSpec.DoubleValue modRareThreshold;
    public final ForgeConfigSpec.DoubleValue spellBasePrice;

    // nightshop
    public final ForgeConfigSpec.BooleanValue nightShopEnabled;
    public final ForgeConfigSpec.IntValue nightShopSlots;
    public final ForgeConfigSpec.IntValue nightShopSlotsPerPage;
    public final ForgeConfigSpec.ConfigValue<String> nightShopRotation;
    public final ForgeConfigSpec.IntValue nightShopRotationTicks;
    public final ForgeConfigSpec.DoubleValue nightShopDiscount;
    public final ForgeConfigSpec.DoubleValue nightShopRarityBias;
    public final ForgeConfigSpec.DoubleValue nightShopMinScore;

    // discountshop - rotierende Auswahl aus dem normalen Sortiment, mit Rabatt
    public final ForgeConfigSpec.BooleanValue discountShopEnabled;
    public final ForgeConfigSpec.IntValue discountShopSlots;
    public final ForgeConfigSpec.IntValue discountMaxPercent;
    public final ForgeConfigSpec.IntValue discountPurchaseLimit;
    public final ForgeConfigSpec.IntValue discountRotationSeconds;

    // prismashop - nachts geoeffnet
    public final ForgeConfigSpec.IntValue casinoPrice;
    public final ForgeConfigSpec.IntValue prismaNightSlotMax;
    public final ForgeConfigSpec.IntValue prismaDiscountSlotMax;
    public final ForgeConfigSpec.IntValue prismaDiscountSlotsPerPrisma;

    // security
    public final ForgeConfigSpec.IntValue maxTransactionsPerMinute;
    public final ForgeConfigSpec.IntValue maxItemsPerTransaction;
    public final ForgeConfigSpec.IntValue transactionCooldownMillis;
    public final ForgeConfigSpec.BooleanValue allowShopAnywhere;
    public final ForgeConfigSpec.IntValue adminPermissionLevel;

    // purchase limits
    public final ForgeConfigSpec.IntValue buyLimitStacks;
    public final ForgeConfigSpec.IntValue buyLimitWindowSeconds;
    public final ForgeConfigSpec.IntValue sellLimitStacks;
    public final ForgeConfigSpec.IntValue sellLimitWindowSeconds;

    /**
     * The rotationMode validator upper-cases the input before checking it against this list, so
     * "mc_day" is accepted. The stored string keeps the case it was written in, so code that reads
     * it has to normalise it the same way.
     */
    private static final List<String> ROTATION_MODES = List.of("MC_DAY", "REAL_DAY", "TICKS");

    /**
     * Default entries for tagMultipliers, each "namespace:path=factor". They pass the list
     * validator because each contains '='. tagMultiplierMap splits them at the last '=', so
     * "forge:gems/diamond=6.0" becomes the key forge:gems/diamond with the value 6.0.
     */
    private static final String[] DEFAULT_TAG_MULTIPLIERS = {
            // Baumaterial ist billig
            "forge:cobblestone=0.12", "forge:stone=0.15", "minecraft:dirt=0.1",
            "forge:sand=0.12", "forge:gravel=0.14", "minecraft:logs=0.35",
            "minecraft:planks=0.12", "minecraft:wool=0.3", "minecraft:leaves=0.05",
            "minecraft:saplings=0.4", "forge:glass=0.3",
            // Erze und Material sind wertvoll
            "forge:raw_materials=1.3", "forge:ores=1.5", "forge:nuggets=0.15",
            "forge:dusts=1.1", "forge:ingots=1.4", "forge:gems=2.2",
            "forge:plates=1.5", "forge:rods=1.2", "forge:storage_blocks=9.0",
            // konkrete Schwerpunkte
            "forge:ingots/iron=1.0", "forge:ingots/gold=1.8", "forge:ingots/copper=0.7",
            "forge:ingots/netherite=40.0", "forge:gems/diamond=6.0",
            "forge:gems/emerald=5.0", "forge:gems/quartz=1.2", "forge:gems/lapis=1.1",
            "forge:dusts/redstone=1.0", "forge:dusts/glowstone=1.2",
            "forge:crops=0.5", "forge:seeds=0.4", "forge:eggs=0.5",
            // sonstiges
            "forge:end_stones=1.2", "forge:netherrack=0.1", "forge:obsidian=2.0",
            "minecraft:beacon_payment_items=3.0"
    };

    /**
     * Default blacklist entries. The validator only requires a ':' in each one, so wildcard forms
     * such as "*:*_head" are accepted here. What '*' matches is decided by the code that reads the
     * list.
     */
    private static final String[] DEFAULT_BLACKLIST = {
            "minecraft:command_block", "minecraft:chain_command_block",
            "minecraft:repeating_command_block", "minecraft:command_block_minecart",
            "minecraft:structure_block", "minecraft:structure_void", "minecraft:jigsaw",
            "minecraft:barrier", "minecraft:light", "minecraft:debug_stick",
            "minecraft:knowledge_book", "minecraft:bedrock", "minecraft:end_portal_frame",
            "minecraft:spawner", "minecraft:budding_amethyst",
            "minecraft:petrified_oak_slab", "minecraft:farmland",
            "minecraft:dirt_path", "minecraft:reinforced_deepslate",
            "*:*shulker_box", "minecraft:bundle", "minecraft:filled_map",
            "minecraft:written_book", "minecraft:writable_book",
            "minecraft:enchanted_book", "*:*_head", "*:*spawn_egg"
    };

    /**
     * The order of calls matters. Each define lands in whichever section was pushed last, and
     * every push must be closed by a pop before the next section starts. Keys are relative to
     * their section, so "enabled" and "slots" exist under both nightshop and discountshop without
     * clashing. Some keys differ from the field names, for example modItemsNightShopOnly is stored
     * as "nightShopOnly" and rarityCommon as "rarityCommonMultiplier".
     */
    private ShopConfig(ForgeConfigSpec.Builder b) {
        b.comment("Waehrung und Guthaben").push("economy");
        startingBalance = b.comment("Startguthaben eines neuen Spielers.")
                .defineInRange("startingBalance", 100.0, 0, 1_000_000_000_000D);
        // The ranges of startingBalance and maxBalance are checked separately. Nothing in this
        // spec relates the two values to each other.
        maxBalance = b.comment("Hoechstguthaben. Verhindert Overflow-Exploits.")
                .defineInRange("maxBalance", 1_000_000_000D, 1, 1_000_000_000_000D);
        currencyName = b.comment("Name der Waehrung (Plural), z.B. fuer Chat-Meldungen.")
                .define("currencyName", "Credits");
        currencySymbol = b.comment("Kurzes Symbol, wird in der GUI vor dem Betrag angezeigt.")
                .define("currencySymbol", "¤");
        allowPlayerTransfers = b.comment("Erlaubt '/shop pay <spieler> <betrag>'.")
                .define("allowPlayerTransfers", true);
        b.pop();

        b.comment("Automatische Preisberechnung aus Seltenheitssignalen").push("pricing");
        // The lower bound of 0.01 keeps the base price above zero. Multiplying it by factors that
        // are also at least 0.01 therefore cannot reach exactly zero.
        basePrice = b.comment(
                "Basispreis eines voellig unauffaelligen Items (Rarity COMMON, keine Tags).",
                "Preise sind ganzzahlig. Ein zu niedriger Basispreis fuehrt dazu, dass billige",
                "Massenware auf Verkaufspreis 0 gerundet wird - unter 15 nicht empfohlen.")
                .defineInRange("basePrice", 25.0, 0.01, 1_000_000D);
        // The upper bound of 0.95 keeps the sell share below the full buy price at the config
        // level. For example, a buy price of 100 at the default 0.55 gives a share of 55.
        sellMargin = b.comment(
                "Anteil des Kaufpreises, den ein Spieler beim Verkauf erhaelt.",
                "Muss < 1.0 sein; der Code erzwingt zusaetzlich Verkaufspreis < Kaufpreis.")
                .defineInRange("sellMargin", 0.55, 0.01, 0.95);
        // A whole-number amount, unlike most pricing values, which are doubles. At the default of
        // 2000, an item carrying three different enchantments gets 3 × 2000 = 6000 added, whatever
        // their levels.
        enchantmentSellBonus = b.comment(
                "Aufschlag auf den Verkaufspreis je Verzauberung auf dem Item.",
                "Gezaehlt wird jede Verzauberung einmal, unabhaengig von ihrer Stufe:",
                "Schaerfe I und Schaerfe V zaehlen beide als eine.",
                "Gilt nur fuer aufgebrachte Verzauberungen, nicht fuer Zauberbuecher.")
                .defineInRange("enchantmentSellBonus", 2000, 0, 1_000_000);
        // minPrice and maxPrice have independent ranges. Both can be set to 1, and nothing here
        // stops minPrice from exceeding maxPrice.
        minPrice = b.comment("Untergrenze fuer den Kaufpreis.").defineInRange("minPrice", 1.0, 0.01, 1_000_000D);
        maxPrice = b.comment("Obergrenze fuer den Kaufpreis.").defineInRange("maxPrice", 250_000D, 1, 1_000_000_000D);

        // These four rarity factors are defined without a file comment. Like the other multipliers
        // they range from 0.01 to 1000, so none of them can zero a price.
        rarityCommon = b.defineInRange("rarityCommonMultiplier", 1.0, 0.01, 1000.0);
        rarityUncommon = b.defineInRange("rarityUncommonMultiplier", 2.5, 0.01, 1000.0);
        rarityRare = b.defineInRange("rarityRareMultiplier", 6.0, 0.01, 1000.0);
        rarityEpic = b.defineInRange("rarityEpicMultiplier", 15.0, 0.01, 1000.0);
        stackSizeOneMultiplier = b.comment("Multiplikator fuer Items mit Stackgroesse 1 (Werkzeuge, Ruestung).")
                .defineInRange("stackSizeOneMultiplier", 3.0, 0.01, 1000.0);
        damageableMultiplier = b.comment("Zusaetzlicher Multiplikator fuer Items mit Haltbarkeit.")
                .defineInRange("damageableMultiplier", 1.6, 0.01, 1000.0);
        foodMultiplier = b.comment("Multiplikator fuer Nahrung. Werte < 1 machen Essen billig.")
                .defineInRange("foodMultiplier", 0.7, 0.01, 1000.0);
        fireResistantMultiplier = b.comment("Multiplikator fuer feuerfeste Items (Netherite-Klasse).")
                .defineInRange("fireResistantMultiplier", 2.5, 0.01, 1000.0);
        // Unlike the multipliers, this weight may be 0. Per its description, that switches the
        // enchantability influence off instead of scaling the price down.
        enchantabilityWeight = b.comment("Wie stark die Verzauberbarkeit den Preis anhebt (0 = gar nicht).")
                .defineInRange("enchantabilityWeight", 0.02, 0.0, 10.0);
        // Described as a per-point weight. At the default, 1000 points of durability amount to
        // 1000 × 0.0009 = 0.9.
        durabilityWeight = b.comment("Wie stark die maximale Haltbarkeit den Preis anhebt (pro Punkt).")
                .defineInRange("durabilityWeight", 0.0009, 0.0, 10.0);
        modUnknownMultiplier = b.comment(
                "Multiplikator fuer Items aus Mods, die keinerlei bekannte Tags nutzen.",
                "Leicht ueber 1, weil unbekannte Mod-Items im Schnitt aufwendiger sind als Vanilla-Dreck.")
                .defineInRange("modUnknownMultiplier", 1.25, 0.01, 1000.0);
        useExternalRarityMods = b.comment(
                "Versucht, Seltenheitsdaten bekannter Rarity-/Tooltip-Mods per Reflection zu lesen.",
                "Faellt still auf die Vanilla-Logik zurueck, wenn keine solche Mod installiert ist.")
                .define("useExternalRarityMods", true);
        // defineListAllowEmpty accepts an empty list. Each element only has to be a String
        // containing '=', so malformed entries such as "tag=" or "=2" pass here and are dropped
        // later by tagMultiplierMap.
        tagMultipliers = b.comment(
                "Tag-basierte Preisfaktoren im Format 'namespace:pfad=faktor'.",
                "Alle zutreffenden Faktoren eines Items werden multipliziert.")
                .defineListAllowEmpty(List.of("tagMultipliers"), () -> Arrays.asList(DEFAULT_TAG_MULTIPLIERS),
                        o -> o instanceof String s && s.contains("="));
        b.pop();

        b.comment("Welche Items ueberhaupt im Shop auftauchen.",
                "Es gibt bewusst KEINE Whitelist: was kaufbar ist, ergibt sich vollstaendig aus",
                "der automatischen Erkennung (Item-Klasse, Attribute, Tags, Rarity, Name).",
                "Items ohne belastbares Signal werden komplett weggelassen statt geraten.")
                .push("content");
        // Each element must be a String containing ':', so a bare mod id is rejected here. Whole
        // mods go into blacklistedMods or take the 'mod:*' form.
        blacklist = b.comment(
                "Item-IDs, die weder gekauft noch verkauft werden koennen.",
                "'*' ist als Platzhalter erlaubt: 'thatmod:*' sperrt eine komplette Mod,",
                "'*:*shulker_box' jedes Item, dessen Pfad auf shulker_box endet.")
                .defineListAllowEmpty(List.of("blacklist"), () -> Arrays.asList(DEFAULT_BLACKLIST),
                        o -> o instanceof String s && s.contains(":"));
        // Any String is accepted, including an empty one. The default list contains a single mod
        // id.
        blacklistedMods = b.comment("Mod-IDs, die komplett ignoriert werden (keine Kategorie, kein Handel).")
                .defineListAllowEmpty(List.of("blacklistedMods"), () -> List.of("evtano"), o -> o instanceof String);

        sellAnythingNotBlacklisted = b.comment(
                "true: alles ausser der Blacklist ist verkaufbar (auch nicht kaufbare Items).",
                "false: nur kaufbare Items sind auch verkaufbar.")
                .define("sellAnythingNotBlacklisted", true);
        allowSellingDamagedItems = b.comment("Beschaedigte Items verkaufbar (Preis wird anteilig reduziert).")
                .define("allowSellingDamagedItems", false);
        allowSellingNbtItems = b.comment(
                "Items mit NBT verkaufbar. GEFAEHRLICH: gefuellte Shulkerboxen, verzauberte Items",
                "und Behaelter mit Inhalt wuerden dann zum Preis des leeren Items verkauft.")
                .define("allowSellingNbtItems", false);
        b.pop();

        b.comment("Sonderregeln fuer Items aus installierten Mods. Vanilla bleibt davon unberuehrt.")
                .push("moditems");
        // Stored under the key "nightShopOnly" inside the moditems section, not under the field's
        // name.
        modItemsNightShopOnly = b.comment(
                "true: Mod-Waffen, Mod-Ruestung, Mod-Erze und seltene Mod-Items sind NICHT im",
                "regulaeren Shop, sondern ausschliesslich ueber die Nachtshop-Rotation kaufbar.",
                "Alle uebrigen Mod-Items sind gar nicht kaufbar, bleiben aber verkaufbar.",
                "false: Mod-Items folgen denselben Regeln wie Vanilla-Items.")
                .define("nightShopOnly", true);
        modWeaponMultiplier = b.comment(
                "Preisaufschlag auf Waffen, Werkzeuge und Ruestung aus Mods.",
                "Die Erkennung braucht keine Tags: sie prueft Item-Klasse, Angriffs- und",
                "Ruestungsattribute und erst zuletzt den Registry-Namen.")
                .defineInRange("weaponMultiplier", 2.5, 0.01, 1000.0);
        modOreMultiplier = b.comment("Preisaufschlag auf Erze, Barren, Gems und Rohmaterial aus Mods.")
                .defineInRange("oreMultiplier", 1.8, 0.01, 1000.0);
        modRareThreshold = b.comment(
                "Ab diesem Seltenheitswert gilt ein Mod-Item als selten und wandert ebenfalls",
                "in den Nachtshop, auch wenn es weder Waffe noch Erz ist.")
                .defineInRange("rareThreshold", 4.0, 0.0, 1000.0);
        spellBasePrice = b.comment(
                "Seltenheitswert eines gewoehnlichen Zauberspruchs (Iron's Spells).",
                "Hoehere Raritaeten skalieren davon hoch, Legendary etwa vierzehnfach.")
                .defineInRange("spellBasePrice", 90.0, 0.1, 100_000D);
        b.pop();

        b.comment("Taeglich rotierender Event-Bereich").push("nightshop");
        // Defined without a comment. The key "enabled" is resolved within nightshop, so it is a
        // different entry from discountshop's "enabled".
        nightShopEnabled = b.define("enabled", true);
        // The ranges differ: slots allows 2 to 72, slotsPerPage allows 1 to 36. The two values are
        // not tied together here.
        nightShopSlots = b.comment(
                "VERALTET - die Gesamtzahl ist slotsPerPage, alles auf einer Seite.",
                "Bleibt nur erhalten, damit bestehende Configs nicht brechen.")
                .defineInRange("slots", 12, 2, 72);
        nightShopSlotsPerPage = b.comment(
                "Slots des Nachtshops. Alle liegen auf einer einzigen Seite - es gibt keine",
                "Seitennavigation mehr.")
                .defineInRange("slotsPerPage", 12, 1, 36);
        // The value has to be a String whose upper-case form is in ROTATION_MODES. Anything else
        // fails the validator.
        nightShopRotation = b.comment(
                "MC_DAY   = wechselt mit jedem Minecraft-Tageswechsel (Standard)",
                "REAL_DAY = wechselt mit dem echten Kalendertag (UTC)",
                "TICKS    = wechselt alle 'rotationTicks' Ticks")
                .define("rotationMode", "MC_DAY", o -> o instanceof String s && ROTATION_MODES.contains(s.toUpperCase(Locale.ROOT)));
        // The bounds are 200 ticks (10 seconds) and 1,728,000 ticks, which is 86,400 seconds or
        // one day at 20 ticks per second. The seconds-based discountshop interval uses the same
        // 10-second to one-day span.
        nightShopRotationTicks = b.comment(
                "Nur fuer rotationMode = TICKS.",
                "36000 Ticks = 30 Minuten bei 20 Ticks pro Sekunde.")
                .defineInRange("rotationTicks", 36000, 200, 1_728_000);
        // The range is 0.1 to 5.0, so this factor can cut a price to a tenth or raise it fivefold.
        // The default of 1.0 leaves the price unchanged.
        nightShopDiscount = b.comment(
                "Preisfaktor im Nachtshop. 1.0 = kein Rabatt.",
                "Rabatte sind Sache des Rabattshops; der Nachtshop verkauft Seltenheit,",
                "keine Schnaeppchen. Werte ueber 1.0 machen ihn zum Aufschlagsbereich.")
                .defineInRange("discount", 1.0, 0.1, 5.0);
        // Per the description, weight = score^bias. At the default of 1.6, a score of 4 weighs
        // about 9.19 and a score of 2 about 3.03. That is roughly a 3:1 preference, where linear
        // weighting (bias 1) would give 2:1.
        nightShopRarityBias = b.comment(
                "Wie stark seltene Items bevorzugt werden. Gewicht = score^bias.",
                "0 = gleichverteilt, 1 = linear zur Seltenheit, 2 = stark auf seltene Items fokussiert.")
                .defineInRange("rarityBias", 1.6, 0.0, 5.0);
        nightShopMinScore = b.comment("Mindest-Seltenheitswert, damit ein Item ueberhaupt im Nachtshop landet.")
                .defineInRange("minRarityScore", 2.0, 0.0, 1000.0);
        b.pop();

        b.comment("Rabattshop - rotierende Sonderangebote aus dem normalen Sortiment").push("discountshop");
        discountShopEnabled = b.define("enabled", true);
        // Ranges from 1 to 54 offers per rotation, so the discount shop always has at least one
        // slot when it is enabled.
        discountShopSlots = b.comment("Anzahl der Rabatt-Angebote pro Rotation.")
                .defineInRange("slots", 12, 1, 54);
        // The ceiling may be set anywhere from 1 to 90 percent, so a discount drawn up to this
        // limit can never reach 100 percent.
        discountMaxPercent = b.comment("Hoechster moeglicher Rabatt in Prozent. Gewuerfelt wird 0 bis hierher.")
                .defineInRange("maxPercent", 50, 1, 90);
        // With the minimum of 1, every offer can be bought at least once per rotation.
        discountPurchaseLimit = b.comment("Wie oft ein Rabatt-Angebot pro Rotation gekauft werden darf.")
                .defineInRange("purchaseLimit", 10, 1, 1000);
        discountRotationSeconds = b.comment("Rotationsintervall des Rabattshops in Sekunden. 300 = 5 Minuten.")
                .defineInRange("rotationSeconds", 300, 10, 86_400);
        b.pop();

        b.comment("Prisma-Shop - nachts geoeffnet, tagsueber geschlossen").push("prismashop");
        // An integer price, unlike the double-valued prices in the pricing section.
        casinoPrice = b.comment("Coins fuer einen Dreh am Rad bzw. einen Slot-Kauf im Casino.")
                .defineInRange("casinoPrice", 60_000, 1, 10_000_000);
        // Per the descriptions, these caps include the base slots. A player's total is limited
        // here, not just the slots they unlock.
        prismaNightSlotMax = b.comment("Obergrenze der Nachtshop-Slots pro Spieler, inklusive Basis-Slots.")
                .defineInRange("nightSlotMax", 30, 1, 200);
        prismaDiscountSlotMax = b.comment("Obergrenze der Rabattshop-Slots pro Spieler, inklusive Basis-Slots.")
                .defineInRange("discountSlotMax", 50, 1, 200);
        // At the defaults, reaching the discount cap of 50 takes slots bought in steps of 5. How
        // many purchases that needs depends on the base slot count, which is not defined here.
        prismaDiscountSlotsPerPrisma = b.comment("Wie viele Rabattshop-Slots ein Kauf freischaltet.")
                .defineInRange("discountSlotsPerPrisma", 5, 1, 50);
        b.pop();

        // The buy and sell limit options below are also defined inside this security section. The
        // section is only closed by the pop after sellLimitWindowSeconds, so the "purchase limits"
        // field grouping adds no section of its own.
        b.comment("Exploit-Schutz und Rechte").push("security");
        maxTransactionsPerMinute = b.comment("Serverseitiges Rate-Limit pro Spieler.")
                .defineInRange("maxTransactionsPerMinute", 120, 1, 10_000);
        // The default 64 × 36 = 2304 matches 36 slots each holding a 64-item stack.
        maxItemsPerTransaction = b.comment("Obergrenze fuer die Stueckzahl einer einzelnen Buchung.")
                .defineInRange("maxItemsPerTransaction", 64 * 36, 1, 100_000);
        // The lower bound of 0 is allowed here, unlike most integer limits, which start at 1.
        transactionCooldownMillis = b.comment("Mindestabstand zwischen zwei Buchungen desselben Spielers.")
                .defineInRange("transactionCooldownMillis", 50, 0, 10_000);
        allowShopAnywhere = b.comment("false: nur Operatoren duerfen den Shop oeffnen.")
                .define("allowShopAnywhere", true);
        // The range 0 to 4 covers the vanilla operator permission levels.
        adminPermissionLevel = b.comment("Vanilla-Permission-Level fuer '/shop admin ...'.")
                .defineInRange("adminPermissionLevel", 2, 0, 4);
        buyLimitStacks = b.comment(
                "Wie viele Stacks eines Items ein Spieler pro Zeitfenster kaufen darf.",
                "Bei nicht stapelbaren Items zaehlt ein Stack als ein Stueck.")
                .defineInRange("buyLimitStacks", 2, 1, 64);
        // The default 20 × 60 = 1200 seconds, and the upper bound 24 × 60 × 60 = 86,400 seconds,
        // is one day.
        buyLimitWindowSeconds = b.comment(
                "Laenge des Kauf-Zeitfensters in Sekunden. 1200 = 20 Minuten.")
                .defineInRange("buyLimitWindowSeconds", 20 * 60, 1, 24 * 60 * 60);
        sellLimitStacks = b.comment("Wie viele Stacks eines Items ein Spieler pro Zeitfenster verkaufen darf.")
                .defineInRange("sellLimitStacks", 2, 1, 64);
        // The same bounds as the buy window. The default is 2 × 60 = 120 seconds.
        sellLimitWindowSeconds = b.comment(
                "Laenge des Verkaufs-Zeitfensters in Sekunden. 120 = 2 Minuten.")
                .defineInRange("sellLimitWindowSeconds", 2 * 60, 1, 24 * 60 * 60);
        b.pop();
    }

    /** Parsed die tagMultipliers-Liste in eine Map. Ungueltige Eintraege werden still ignoriert. */
    public Map<String, Double> tagMultiplierMap() {
        // A new map is built from the current list on every call, so values changed on reload show
        // up the next time this is called.
        Map<String, Double> map = new HashMap<>();
        for (String raw : tagMultipliers.get()) {
            // lastIndexOf lets the key itself contain '='. For example, "a=b=2" yields the key
            // "a=b" with the factor 2.
            int eq = raw.lastIndexOf('=');
            // An index of -1 (no '=') or 0 (empty key) is skipped, and so is an '=' as the last
            // character (empty factor). These cases would otherwise fail or produce a key with no
            // number.
            if (eq <= 0 || eq == raw.length() - 1) continue;
            try {
                // The key is trimmed and lower-cased, so "Forge:Ingots = 1.4" and
                // "forge:ingots=1.4" collide; the later entry overwrites the earlier one.
                // parseDouble also accepts values such as "-1", "NaN" or "Infinity", which are
                // stored as given.
                map.put(raw.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        Double.parseDouble(raw.substring(eq + 1).trim()));
            } catch (NumberFormatException ignored) {
                // Tippfehler fliegen still raus statt den Server zu killen.
            }
        }
        // The returned map is a fresh HashMap that callers may change without affecting the config
        // list.
        return map;
    }
}
