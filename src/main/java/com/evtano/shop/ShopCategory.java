package com.evtano.shop;

import java.util.List;

/**
 * A browsable group of shop entries. Categories are per-namespace (vanilla + one per mod).
 */
public record ShopCategory(String modId, String displayName, List<ShopEntry> entries) {
}
