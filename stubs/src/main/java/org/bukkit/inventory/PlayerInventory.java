// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.inventory;

/** 36 slots: hotbar 0-8, storage 9-35; the held slot is 0. */
public interface PlayerInventory extends Inventory {
    /** The held stack, or an AIR stack of amount 0 when the hand is empty. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
