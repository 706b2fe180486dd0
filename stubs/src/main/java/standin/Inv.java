// Stand-in for the Paper server (stubs/): runs HorizonsEconomy the way Paper would.
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots holding item stacks, at most 64 to a slot. */
class Inv implements Inventory {
    final String title;
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    Inv(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        slots = new ItemStack[size];
    }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int slot) {
        ItemStack s = slots[slot];
        if (s != null && (s.getType() == Material.AIR || s.getAmount() <= 0)) slots[slot] = s = null;
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack add = items[i];
            int n = add.getAmount();
            for (int j = 0; j < slots.length && n > 0; j++) {
                ItemStack s = getItem(j);
                // Capped at 64 for all items; Paper uses each item's own maximum, such as 16 for
                // ender pearls.
                if (s != null && s.isSimilar(add) && s.getAmount() < 64) {
                    int m = Math.min(n, 64 - s.getAmount());
                    s.setAmount(s.getAmount() + m);
                    n -= m;
                }
            }
            for (int j; n > 0 && (j = firstEmpty()) >= 0; n -= slots[j].getAmount()) {
                slots[j] = add.clone();
                slots[j].setAmount(Math.min(n, 64));
            }
            if (n > 0) {
                ItemStack rest = add.clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** A player's own 36 slots; the held slot is 0. */
    static final class Own extends Inv implements PlayerInventory {
        Own(InventoryHolder player) {
            // Paper's player inventory adds four armour slots and the off hand, so getSize() gives
            // 41 there.
            super(player, 36, "Inventory");
        }

        @Override
        public ItemStack getItemInMainHand() {
            // Paper's hand is the selected hotbar slot, not 0.
            ItemStack s = getItem(0);
            return s != null ? s : new ItemStack(Material.AIR, 0);
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    }
}
