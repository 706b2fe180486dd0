// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    InventoryHolder getHolder();
    int getSize();
    /** The stack lying in the slot (changing it changes the slot), or null when empty. */
    ItemStack getItem(int slot);
    /** Puts a copy of the stack there; null or AIR empties the slot. */
    void setItem(int slot, ItemStack item);
    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    int firstEmpty();
}
