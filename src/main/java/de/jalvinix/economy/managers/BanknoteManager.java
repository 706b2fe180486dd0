package de.jalvinix.economy.managers;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.utils.ColorUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Creates paper items that carry an amount and a random note id in persistent data, and tracks
 * redeemed note ids in a concurrent set.
 */
public class BanknoteManager {

    private final HorizonsEconomy plugin;
    private final NamespacedKey amountKey;
    private final NamespacedKey uuidKey;

    // Thread-safe set of already-redeemed banknote UUIDs for double-redeem prevention
    private final Set<String> redeemedNotes = ConcurrentHashMap.newKeySet();

    public BanknoteManager(HorizonsEconomy plugin) {
        this.plugin = plugin;
        // These key names identify existing notes. Renaming them stops old notes from being
        // recognized.
        this.amountKey = new NamespacedKey(plugin, "banknote_amount");
        this.uuidKey = new NamespacedKey(plugin, "banknote_uuid");
    }

    /**
     * Create a new banknote item with the given amount.
     * @param amount The monetary value of the banknote.
     * @param creatorName The name of the player creating it.
     * @return The banknote ItemStack, or null if the item has no meta.
     */
    public ItemStack createBanknote(BigDecimal amount, String creatorName) {
        ItemStack item = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // Set display name
        String displayName = plugin.getConfigManager().getBanknoteItemName();
        meta.setDisplayName(ColorUtils.translate(displayName));

        // Set lore with placeholders replaced
        List<String> configLore = plugin.getConfigManager().getBanknoteLore();
        List<String> lore = new ArrayList<>();

        String formattedAmount = plugin.getConfigManager().formatMoney(amount);
        // toPlainString avoids exponent notation, e.g. 1E+3 becomes "1000".
        String rawAmount = amount.toPlainString();

        for (String line : configLore) {
            line = line.replace("<amount>", formattedAmount);
            line = line.replace("<amount_raw>", rawAmount);
            // creatorName must not be null, because String.replace throws on a null replacement.
            line = line.replace("<creator>", creatorName);
            lore.add(ColorUtils.translate(line));
        }
        meta.setLore(lore);

        // Generate and embed banknote UUID
        String noteUuid = UUID.randomUUID().toString();
        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.STRING, amount.toPlainString());
        meta.getPersistentDataContainer().set(uuidKey, PersistentDataType.STRING, noteUuid);

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Check if an item is a valid banknote.
     */
    public boolean isBanknote(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Only the two persistent keys are checked. The display name and lore play no part.
        return meta.getPersistentDataContainer().has(amountKey, PersistentDataType.STRING)
                && meta.getPersistentDataContainer().has(uuidKey, PersistentDataType.STRING);
    }

    /**
     * Get the amount from a banknote ItemStack.
     * @return The amount, or null if not a valid banknote.
     */
    public BigDecimal getBanknoteAmount(ItemStack item) {
        if (!isBanknote(item)) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        String amountStr = meta.getPersistentDataContainer().get(amountKey, PersistentDataType.STRING);
        if (amountStr == null) return null;

        try {
            BigDecimal amount = new BigDecimal(amountStr);
            // Zero, negative, unparseable and over-max amounts all yield null. The max is read at
            // redemption time, so lowering it also rejects notes issued earlier.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) return null;

            // Validate against max balance
            if (amount.compareTo(plugin.getConfigManager().getMaxBalance()) > 0) return null;

            return amount;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Get the banknote UUID from an ItemStack.
     */
    public String getBanknoteUuid(ItemStack item) {
        if (!isBanknote(item)) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        return meta.getPersistentDataContainer().get(uuidKey, PersistentDataType.STRING);
    }

    /**
     * Try to redeem a banknote atomically. Returns true if successfully redeemed,
     * false if already redeemed (double-redeem prevention).
     */
    public boolean tryRedeem(String noteUuid) {
        if (noteUuid == null || noteUuid.isEmpty()) return false;
        // The concurrent set's add is atomic, so when two calls race with the same id only one
        // gets true.
        return redeemedNotes.add(noteUuid);
    }

    /**
     * Undo a redemption.
     */
    public void unmarkRedeemed(String noteUuid) {
        if (noteUuid != null) {
            // Removing the id lets the same note be redeemed again.
            redeemedNotes.remove(noteUuid);
        }
    }
}
