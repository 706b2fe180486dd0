// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees: the top inventory above the player's own. Raw slots count the top's slots
 * first, then the player's storage slots 9-35, then the hotbar 0-8.
 */
public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }

    /** The inventory a raw slot lies in, or null outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + 36 ? bottom : null;
    }

    /** The slot index within the inventory that the raw slot lies in. */
    public int convertSlot(int rawSlot) {
        int n = rawSlot - top.getSize();
        return n < 0 ? rawSlot : n < 27 ? n + 9 : n - 27;
    }
}
