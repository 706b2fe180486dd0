/*
 * Builds and runs a chest-style bank menu in which a player moves money between their cash balance
 * and their bank balance. open reads the account and draws a filler, a border, an overview item
 * and eight buttons; their slots, icons and text come from GUI config. The click handler reads the
 * same config keys to map a slot back to a button. Fixed-percent buttons transfer at once, while
 * the Custom buttons close the menu and wait for an amount typed in chat. The chat handler checks
 * that text off the main thread and then runs executeDeposit or executeWithdraw on the main
 * thread, where limits are checked, the account manager is called, the result is logged and the
 * menu is reopened. Two per-player maps, a click cooldown and a pending chat prompt, are shared by
 * the handlers and both are cleared on quit.
 */
package de.jalvinix.economy.gui;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.managers.ConfigManager;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Bank GUI with deposit and withdraw buttons.
 * Deposit from balance, withdraw from bank.
 * Uses GUI items for configurable icons/layout, and configurable GUI sounds.
 */
public class BankGUI implements Listener {

    /**
     * Source of the account manager, config manager, transaction logger and the scheduler owner
     * for every delayed task below.
     */
    private final HorizonsEconomy plugin;
    /**
     * Time in epoch milliseconds of each player's last accepted click; a click that is rejected by
     * the cooldown does not update it.
     */
    private final Map<UUID, Long> clickCooldowns = new ConcurrentHashMap<>();
    /**
     * Clicks closer together than this are ignored. For example, with an accepted click at 1000, a
     * click at 1150 is dropped because 150 < 200, and a click at 1250 is accepted because 250 >=
     * 200.
     */
    private static final long CLICK_COOLDOWN_MS = 200;

    // Chat input handling
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();

    /**
     * Only stores the plugin. The instance must be registered as a Bukkit listener before any of
     * the event handlers below fire.
     */
    public BankGUI(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Direction of a custom amount typed in chat: DEPOSIT moves cash into the bank and WITHDRAW
     * moves bank money back to cash.
     */
    public enum InputType {
        DEPOSIT,
        WITHDRAW
    }

    /**
     * Marks a player whose next chat message is read as an amount. It stores only the direction,
     * because the amount is taken from the message itself.
     */
    private record PendingInput(InputType type) {}

    // ============================================================
    //  Open the bank GUI
    // ============================================================

    public void open(Player player) {
        // A player without a loaded account gets an error message and no menu.
        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) {
            plugin.getConfigManager().sendMessage(player, "error.no-account");
            return;
        }

        ConfigManager cm = plugin.getConfigManager();
        String title = cm.getGuiString("bank.title", "&8Bank");
        int rows = cm.getGuiInt("bank.rows", 5);
        // A configured row count outside 3..6 falls back to 5. For example, 2 or 7 both give 5
        // rows and a 45-slot inventory.
        if (rows < 3 || rows > 6) rows = 5;
        int size = rows * 9;

        // The BankGUIHolder instance is what every listener here checks to recognise this menu, so
        // the title is free to be configured.
        Inventory inv = Bukkit.createInventory(new BankGUIHolder(), size, title);

        // Fill all slots with filler
        ItemStack filler = applyMeta(cm.getGuiItemStack("bank.filler-material", Material.GRAY_STAINED_GLASS_PANE), " ", null);
        // The filler goes in first, then the border, then the buttons. Each later setItem
        // overwrites an earlier one, so a button placed on a border slot, such as the default 18
        // and 26 on a 5-row menu, stays visible.
        for (int i = 0; i < size; i++) {
            inv.setItem(i, filler);
        }

        // Border
        ItemStack border = applyMeta(cm.getGuiItemStack("bank.border-material", Material.BLACK_STAINED_GLASS_PANE), " ", null);
        // Drawn over the filler, so only the inner slots keep the filler look.
        fillBorder(inv, border, size);

        BigDecimal cash = account.getBalance();
        BigDecimal bank = account.getBankBalance();
        // The overview total is cash plus bank at the moment the menu is opened. It is not
        // refreshed until open runs again.
        BigDecimal total = cash.add(bank);

        String cashFmt = cm.formatMoney(cash);
        String bankFmt = cm.formatMoney(bank);
        String totalFmt = cm.formatMoney(total);

        // =========================
        // Info overview
        // =========================
        int infoSlot = cm.getGuiInt("bank.info.slot", 13);
        // Fills the {cash}, {bank_balance} and {total} placeholders of both the name and the lore
        // with the formatted values.
        String infoName = replaceAll(cm.getGuiString("bank.info.name", "&#FFD700&lBank Overview"),
                cashFmt, bankFmt, totalFmt);
        List<String> infoLore = replaceLore(cm.getGuiLore("bank.info.lore"),
                cashFmt, bankFmt, totalFmt);
        ItemStack infoItem = applyMeta(cm.getGuiItemStack("bank.info.material", Material.GOLD_INGOT), infoName, infoLore);
        inv.setItem(infoSlot, infoItem);

        // =========================
        // Deposit buttons
        // =========================
        BigDecimal dep25 = percentOf(cash, 25);
        // Button amounts shown in the lore are truncated percentages of current cash. The click
        // handler recomputes them from the account at click time, so the lore is only a preview.
        BigDecimal dep50 = percentOf(cash, 50);

        // These four keys and defaults must stay identical to the ones read in onInventoryClick,
        // because the click is matched by slot number alone.
        int depSlot25 = cm.getGuiInt("bank.deposit.slot-25", 18);
        int depSlot50 = cm.getGuiInt("bank.deposit.slot-50", 19);
        int depSlot100 = cm.getGuiInt("bank.deposit.slot-100", 20);
        int depSlotCustom = cm.getGuiInt("bank.deposit.slot-custom", 21);

        // The three percentage buttons share one material and one lore template; only the name and
        // the {amount} value differ.
        inv.setItem(depSlot25, applyMeta(cm.getGuiItemStack("bank.deposit.material", Material.LIME_STAINED_GLASS_PANE),
                cm.getGuiString("bank.deposit.name-25", "&a&lDeposit 25%"),
                replaceLore(cm.getGuiLore("bank.deposit.lore"), cm.formatMoney(dep25))));
        inv.setItem(depSlot50, applyMeta(cm.getGuiItemStack("bank.deposit.material", Material.LIME_STAINED_GLASS_PANE),
                cm.getGuiString("bank.deposit.name-50", "&a&lDeposit 50%"),
                replaceLore(cm.getGuiLore("bank.deposit.lore"), cm.formatMoney(dep50))));
        inv.setItem(depSlot100, applyMeta(cm.getGuiItemStack("bank.deposit.material", Material.LIME_STAINED_GLASS_PANE),
                cm.getGuiString("bank.deposit.name-100", "&a&lDeposit 100%"),
                replaceLore(cm.getGuiLore("bank.deposit.lore"), cm.formatMoney(cash))));
        // The Custom button has its own lore with no {amount} substitution, because its amount
        // comes later from chat.
        inv.setItem(depSlotCustom, applyMeta(cm.getGuiItemStack("bank.deposit.custom-material", Material.LIME_CONCRETE),
                cm.getGuiString("bank.deposit.name-custom", "&a&l\u270e Custom"),
                cm.getGuiLore("bank.deposit.custom-lore")));

        // =========================
        // Separator between the sections
        // =========================
        int sepSlot = cm.getGuiInt("bank.separator-slot", 22);
        // A plain pane between the deposit block and the withdraw block; it is overwritten after
        // the border, like any other configured slot.
        inv.setItem(sepSlot, applyMeta(cm.getGuiItemStack("bank.separator-material", Material.BLACK_STAINED_GLASS_PANE), " ", null));

        // =========================
        // Withdraw buttons
        // =========================
        BigDecimal wd25 = percentOf(bank, 25);
        // Same truncation as for deposits, but based on the bank balance.
        BigDecimal wd50 = percentOf(bank, 50);

        // The withdraw row mirrors the deposit row from right to left by default: slot 26 for 25%
        // and slot 23 for Custom. These values must also match onInventoryClick.
        int wdSlotCustom = cm.getGuiInt("bank.withdraw.slot-custom", 23);
        int wdSlot100 = cm.getGuiInt("bank.withdraw.slot-100", 24);
        int wdSlot50 = cm.getGuiInt("bank.withdraw.slot-50", 25);
        int wdSlot25 = cm.getGuiInt("bank.withdraw.slot-25", 26);

        // The Custom withdraw button has no {amount} substitution, because its amount comes later
        // from chat.
        inv.setItem(wdSlotCustom, applyMeta(cm.getGuiItemStack("bank.withdraw.custom-material", Material.RED_CONCRETE),
                cm.getGuiString("bank.withdraw.name-custom", "&c&l\u270e Custom"),
                cm.getGuiLore("bank.withdraw.custom-lore")));
        inv.setItem(wdSlot100, applyMeta(cm.getGuiItemStack("bank.withdraw.material", Material.RED_STAINED_GLASS_PANE),
                cm.getGuiString("bank.withdraw.name-100", "&c&lWithdraw 100%"),
                replaceLore(cm.getGuiLore("bank.withdraw.lore"), cm.formatMoney(bank))));
        inv.setItem(wdSlot50, applyMeta(cm.getGuiItemStack("bank.withdraw.material", Material.RED_STAINED_GLASS_PANE),
                cm.getGuiString("bank.withdraw.name-50", "&c&lWithdraw 50%"),
                replaceLore(cm.getGuiLore("bank.withdraw.lore"), cm.formatMoney(wd50))));
        inv.setItem(wdSlot25, applyMeta(cm.getGuiItemStack("bank.withdraw.material", Material.RED_STAINED_GLASS_PANE),
                cm.getGuiString("bank.withdraw.name-25", "&c&lWithdraw 25%"),
                replaceLore(cm.getGuiLore("bank.withdraw.lore"), cm.formatMoney(wd25))));

        // Opening a new inventory while this menu is already open fires an InventoryCloseEvent for
        // the old one; onInventoryClose allows for this.
        player.openInventory(inv);
        // An empty or unknown sound key results in no sound rather than an error; see playSound.
        playSound(player, cm.getGuiSound("sounds.open"));
    }

    /**
     * Paints the outer frame. For 45 slots, rows is 5: the top row is slots 0-8, the bottom row is
     * 36-44, and the sides are 9, 17, 18, 26, 27 and 35. With 3 rows the side loop does not run.
     */
    private void fillBorder(Inventory inv, ItemStack border, int size) {
        int rows = size / 9;
        // Top row
        for (int i = 0; i < 9; i++) inv.setItem(i, border);
        // Bottom row
        for (int i = size - 9; i < size; i++) inv.setItem(i, border);
        // Side columns
        for (int row = 1; row < rows - 1; row++) {
            inv.setItem(row * 9, border);
            inv.setItem(row * 9 + 8, border);
        }
    }

    // ============================================================
    //  Click handling
    // ============================================================

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Cancels before any other check, so no item can leave or enter the menu even when the
        // handler returns early below.
        if (!(event.getInventory().getHolder() instanceof BankGUIHolder)) return;
        event.setCancelled(true);

        // Only player clicks go further; the event stays cancelled for any other clicker.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Ignore clicks in the player's own inventory
        if (event.getClickedInventory() != null && event.getClickedInventory() == player.getInventory()) return;

        // Block all invalid interactions
        ClickType click = event.getClick();
        // Double-click collect, creative-mode and hotbar number-key clicks never trigger a button.
        if (click == ClickType.DOUBLE_CLICK || click == ClickType.CREATIVE
                || click == ClickType.NUMBER_KEY) return;

        // Drop, hotbar and shift-move actions are ignored as well, so only plain clicks on a
        // button reach the cooldown and slot checks.
        InventoryAction action = event.getAction();
        if (action == InventoryAction.DROP_ALL_CURSOR
                || action == InventoryAction.DROP_ONE_CURSOR
                || action == InventoryAction.DROP_ALL_SLOT
                || action == InventoryAction.DROP_ONE_SLOT
                || action == InventoryAction.HOTBAR_SWAP
                || action == InventoryAction.HOTBAR_MOVE_AND_READD
                || action == InventoryAction.COLLECT_TO_CURSOR
                || action == InventoryAction.MOVE_TO_OTHER_INVENTORY) return;

        // A click outside any inventory has no clicked inventory and does nothing further.
        if (event.getClickedInventory() == null) return;
        // Empty slots are skipped. Filler and border items still pass this check, but their slots
        // match no button below.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        // Click cooldown
        long now = System.currentTimeMillis();
        // The cooldown is checked before the account lookup, so rapid repeated clicks cost no
        // balance reads.
        Long lastClick = clickCooldowns.get(player.getUniqueId());
        if (lastClick != null && (now - lastClick) < CLICK_COOLDOWN_MS) return;
        clickCooldowns.put(player.getUniqueId(), now);

        // Clicks in the player's own inventory have already returned, so the raw slot here is
        // always an index into the bank inventory and matches the configured slot numbers.
        int slot = event.getRawSlot();
        ConfigManager cm = plugin.getConfigManager();
        // A missing account at click time, for example after an unload, makes the click do
        // nothing.
        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) return;

        // Fresh balances are read on every click, so the 25%, 50% and 100% buttons act on current
        // money even if the menu shows older numbers.
        BigDecimal cash = account.getBalance();
        BigDecimal bank = account.getBankBalance();

        // Deposit buttons
        int depSlot25 = cm.getGuiInt("bank.deposit.slot-25", 18);
        // Slots are re-read from config on every click, so a config change applies to clicks
        // without reopening, while the drawn menu keeps the old layout until the next open.
        int depSlot50 = cm.getGuiInt("bank.deposit.slot-50", 19);
        int depSlot100 = cm.getGuiInt("bank.deposit.slot-100", 20);
        int depSlotCustom = cm.getGuiInt("bank.deposit.slot-custom", 21);

        // Withdraw buttons
        int wdSlotCustom = cm.getGuiInt("bank.withdraw.slot-custom", 23);
        int wdSlot100 = cm.getGuiInt("bank.withdraw.slot-100", 24);
        int wdSlot50 = cm.getGuiInt("bank.withdraw.slot-50", 25);
        int wdSlot25 = cm.getGuiInt("bank.withdraw.slot-25", 26);

        // ---- Deposit section ----
        if (slot == depSlot25) {
            // The percentage is truncated to the configured decimals. For example, with cash 10.05
            // and 2 decimals, 25% is 2.5125, which truncates to 2.51.
            executeDeposit(player, percentOf(cash, 25));
        } else if (slot == depSlot50) {
            executeDeposit(player, percentOf(cash, 50));
        } else if (slot == depSlot100) {
            executeDeposit(player, cash);
        } else if (slot == depSlotCustom) {
            // Closing first lets the player type in chat. The pending entry then routes the next
            // message to onPlayerChat.
            player.closeInventory();
            // Put replaces any earlier prompt, so only the last Custom button clicked decides the
            // direction.
            pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.DEPOSIT));
            plugin.getConfigManager().sendMessage(player, "bank.gui.deposit-prompt");
            playSound(player, cm.getGuiSound("sounds.click"));
        }

        // ---- Withdraw section ----
        else if (slot == wdSlot25) {
            // Same truncating percentage, taken from the bank balance.
            executeWithdraw(player, percentOf(bank, 25));
        } else if (slot == wdSlot50) {
            executeWithdraw(player, percentOf(bank, 50));
        } else if (slot == wdSlot100) {
            executeWithdraw(player, bank);
        } else if (slot == wdSlotCustom) {
            // Same close-then-prompt flow as the Custom deposit button, but it marks a withdrawal.
            player.closeInventory();
            pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.WITHDRAW));
            plugin.getConfigManager().sendMessage(player, "bank.gui.withdraw-prompt");
            playSound(player, cm.getGuiSound("sounds.click"));
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Dragging across the menu would place items into it, so any drag that touches this
        // inventory is cancelled.
        if (event.getInventory().getHolder() instanceof BankGUIHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Blocks item transfers by hoppers or other automatic movers into or out of a bank menu
        // inventory.
        if (event.getDestination().getHolder() instanceof BankGUIHolder
                || event.getSource().getHolder() instanceof BankGUIHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        // The check is delayed 5 ticks because a transfer reopens the menu right after closing it.
        // Checking immediately would see no bank menu and clear the cooldown during a normal
        // refresh.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If player reopened the bank GUI (e.g. after deposit/withdraw), don't clean up
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof BankGUIHolder) return;
            // Only the cooldown is dropped. A pending chat prompt set by the Custom buttons
            // survives the close that those buttons cause.
            clickCooldowns.remove(player.getUniqueId());
        }, 5L);
    }

    // ============================================================
    //  Chat input for custom amounts
    // ============================================================

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Removing the entry atomically takes the prompt, so exactly one chat message is read per
        // Custom click, including invalid ones, which then need a new click. The concurrent map
        // matters because this handler can run off the main thread.
        PendingInput pending = pendingInputs.remove(uuid);
        if (pending == null) return;

        // Cancel the chat message
        event.setCancelled(true);

        // The event is cancelled at LOW priority, so listeners running later see the amount as a
        // cancelled message.
        String message = event.getMessage().trim();

        // Check for cancel
        if (message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("abbrechen")) {
            // Each reply is scheduled onto the main thread because messages, sounds and inventory
            // opening go through the Bukkit API, while this chat event can arrive asynchronously.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getConfigManager().sendMessage(player, "bank.gui.input-cancelled");
                open(player); // Re-open GUI
            });
            return;
        }

        // Parse the amount
        BigDecimal amount;
        try {
            // A comma is accepted as the decimal separator, so "12,5" parses as 12.5. BigDecimal
            // also accepts exponent forms, which the max-balance check below bounds.
            amount = new BigDecimal(message.replace(",", "."));
        } catch (NumberFormatException e) {
            // On any unparsable text the raw message is echoed back in place of {amount}, and the
            // prompt is already consumed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getConfigManager().sendMessage(player, "error.invalid-amount", "{amount}", message);
                playSound(player, plugin.getConfigManager().getGuiSound("sounds.error"));
            });
            return;
        }

        // Must be positive
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            // Zero and negative amounts are rejected here, before any scaling.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getConfigManager().sendMessage(player, "error.amount-must-be-positive");
                playSound(player, plugin.getConfigManager().getGuiSound("sounds.error"));
            });
            return;
        }

        // No amount above the max balance can be moved, and rejecting it here keeps an exponent
        // such as "1e999999999" from being expanded by the rescaling on the main thread.
        if (amount.compareTo(plugin.getConfigManager().getMaxBalance()) > 0) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getConfigManager().sendMessage(player, "error.would-exceed-max");
                playSound(player, plugin.getConfigManager().getGuiSound("sounds.error"));
            });
            return;
        }

        // Must not exceed max decimal places
        int decimalPlaces = plugin.getConfigManager().getDecimalPlaces();
        // Trailing zeros do not count as extra decimals. With 2 allowed, "1.230" has scale 2 and
        // passes, while "1.234" has scale 3 and is rejected. Whole numbers such as "100" strip to
        // a negative scale and always pass.
        if (amount.stripTrailingZeros().scale() > decimalPlaces) {
            // This rejection sends only a message, with no error sound.
            Bukkit.getScheduler().runTask(plugin, () ->
                plugin.getConfigManager().sendMessage(player, "error.too-many-decimals",
                    "{decimals}", String.valueOf(decimalPlaces)));
            return;
        }

        // Execute transaction on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The stored direction decides the transfer. The execute methods recheck the balances
            // on the main thread, because they may have changed since the message was typed.
            if (pending.type() == InputType.DEPOSIT) {
                executeDeposit(player, amount);
            } else {
                executeWithdraw(player, amount);
            }
            // Re-open the bank GUI after transaction
            open(player);
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both maps are keyed by UUID, so entries are dropped on quit instead of outliving the
        // session.
        UUID uuid = event.getPlayer().getUniqueId();
        pendingInputs.remove(uuid);
        clickCooldowns.remove(uuid);
    }

    // ============================================================
    //  Transaction execution
    // ============================================================

    private void executeDeposit(Player player, BigDecimal amount) {
        // This guard stops zero amounts, such as a percentage of an empty balance, before any
        // config or account access.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return;

        ConfigManager cm = plugin.getConfigManager();
        int decimalPlaces = cm.getDecimalPlaces();
        // Truncates toward zero to the configured decimals, so a deposit never moves more than was
        // requested.
        amount = amount.setScale(decimalPlaces, RoundingMode.DOWN);

        // Checked again because truncation can reach zero. For example, 0.004 with 2 decimals
        // becomes 0.00 and is dropped silently.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return;

        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) return;

        // Checks run in a fixed order: minimum deposit, enough cash, bank cap, then the actual
        // transfer. The player gets the message for the first rule that fails.
        BigDecimal minDeposit = cm.getBankMinDeposit();
        if (amount.compareTo(minDeposit) < 0) {
            cm.sendMessage(player, "error.bank-min-deposit", "{amount}", cm.formatMoney(minDeposit));
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        // The cash check uses the truncated amount, so a 100% deposit of all cash always passes
        // it.
        if (account.getBalance().compareTo(amount) < 0) {
            cm.sendMessage(player, "error.not-enough-money", "{balance}", cm.formatMoney(account.getBalance()));
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        BigDecimal maxBankBalance = cm.getBankMaxBalance();
        // The bank cap applies to the resulting bank balance. For example, bank 900, amount 200
        // and cap 1000 gives 1100 > 1000, which is rejected.
        if (account.getBankBalance().add(amount).compareTo(maxBankBalance) > 0) {
            cm.sendMessage(player, "error.bank-max-balance", "{max}", cm.formatMoney(maxBankBalance));
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        // The account manager's result is still checked after the local checks, and a false result
        // gives a generic failure message.
        boolean success = plugin.getAccountManager().bankDeposit(player.getUniqueId(), amount);
        if (!success) {
            cm.sendMessage(player, "error.transaction-failed");
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        String formattedAmount = cm.formatMoney(amount);
        // The new bank balance is read from the account object fetched before the deposit, and is
        // used in both the log and the message.
        String formattedBank = cm.formatMoney(account.getBankBalance());

        // Only successful transfers are logged, with pre-formatted money strings.
        plugin.getTransactionLogger().logBankDeposit(
            player.getName(), player.getUniqueId(),
            formattedAmount, formattedBank);

        cm.sendMessage(player, "bank.deposit-success",
            "{amount}", formattedAmount, "{balance}", formattedBank);
        playSound(player, cm.getGuiSound("sounds.success"));
        // Reopening redraws every button amount and the overview from the new balances.
        open(player); // Re-open to show updated values
    }

    private void executeWithdraw(Player player, BigDecimal amount) {
        // Mirrors executeDeposit, but the source is the bank balance and the cap checked is the
        // cash balance.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return;

        ConfigManager cm = plugin.getConfigManager();
        int decimalPlaces = cm.getDecimalPlaces();
        // Truncates toward zero, so a withdrawal never takes more than the player asked for.
        amount = amount.setScale(decimalPlaces, RoundingMode.DOWN);

        if (amount.compareTo(BigDecimal.ZERO) <= 0) return;

        PlayerAccount account = plugin.getAccountManager().getAccount(player.getUniqueId());
        if (account == null) return;

        BigDecimal minWithdraw = cm.getBankMinWithdraw();
        if (amount.compareTo(minWithdraw) < 0) {
            cm.sendMessage(player, "error.bank-min-withdraw", "{amount}", cm.formatMoney(minWithdraw));
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        // Checks the truncated amount against the bank balance rather than cash.
        if (account.getBankBalance().compareTo(amount) < 0) {
            cm.sendMessage(player, "error.bank-insufficient-funds",
                "{balance}", cm.formatMoney(account.getBankBalance()));
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        BigDecimal maxBalance = cm.getMaxBalance();
        // Withdrawing must not push cash above the global maximum balance, the same limit the chat
        // handler checks for custom amounts.
        if (account.getBalance().add(amount).compareTo(maxBalance) > 0) {
            cm.sendMessage(player, "error.would-exceed-max");
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        // A false result from the account manager gives a generic failure message, with no log
        // entry and no reopen.
        boolean success = plugin.getAccountManager().bankWithdraw(player.getUniqueId(), amount);
        if (!success) {
            cm.sendMessage(player, "error.transaction-failed");
            playSound(player, cm.getGuiSound("sounds.error"));
            return;
        }

        String formattedAmount = cm.formatMoney(amount);
        // The balance shown after a withdrawal is still the bank balance, not the cash balance.
        String formattedBank = cm.formatMoney(account.getBankBalance());

        plugin.getTransactionLogger().logBankWithdraw(
            player.getName(), player.getUniqueId(),
            formattedAmount, formattedBank);

        cm.sendMessage(player, "bank.withdraw-success",
            "{amount}", formattedAmount, "{balance}", formattedBank);
        playSound(player, cm.getGuiSound("sounds.success"));
        open(player); // Re-open to show updated values
    }

    // ============================================================
    //  Helpers
    // ============================================================

    private BigDecimal percentOf(BigDecimal total, int percent) {
        // A zero or negative total gives zero, which the execute methods then ignore.
        if (total.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        int decimalPlaces = plugin.getConfigManager().getDecimalPlaces();
        // Multiplies before dividing so no precision is lost, then truncates to the configured
        // decimals. For example, 3 at 50% with 0 decimals is 150 / 100 = 1.5, which truncates to
        // 1.
        return total.multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100), decimalPlaces, RoundingMode.DOWN);
    }

    private String replaceAll(String text, String cashFmt, String bankFmt, String totalFmt) {
        // A missing config string becomes an empty name instead of a null display name.
        if (text == null) return "";
        return text.replace("{cash}", cashFmt)
                   .replace("{bank_balance}", bankFmt)
                   .replace("{total}", totalFmt);
    }

    /**
     * Builds a new list instead of editing the lore list it is given, and a null or empty template
     * gives an empty list.
     */
    private List<String> replaceLore(List<String> lore, String amountFmt) {
        if (lore == null || lore.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            result.add(line.replace("{amount}", amountFmt));
        }
        return result;
    }

    /**
     * Overview variant that fills all three balance placeholders in each lore line.
     */
    private List<String> replaceLore(List<String> lore, String cashFmt, String bankFmt, String totalFmt) {
        if (lore == null || lore.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>(lore.size());
        for (String line : lore) {
            result.add(line.replace("{cash}", cashFmt)
                          .replace("{bank_balance}", bankFmt)
                          .replace("{total}", totalFmt));
        }
        return result;
    }

    /**
     * An item without meta is returned unchanged. The name is always set, the lore only when it is
     * not empty, and all item flags are added to hide attribute and enchant tooltips.
     */
    private ItemStack applyMeta(ItemStack item, String name, List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Wraps applyMeta for a fresh single item of the given material.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        return applyMeta(item, name, lore);
    }

    private void playSound(Player player, String soundName) {
        if (soundName == null || soundName.isEmpty()) return;
        try {
            // Turns a dotted sound key into enum form. For example, "ui.button.click" becomes
            // "UI_BUTTON_CLICK".
            String fixed = soundName.toUpperCase().replace(".", "_");
            // An unknown name throws IllegalArgumentException, which sends the call to the
            // string-based overload below.
            Sound sound = Sound.valueOf(fixed);
            player.playSound(player.getLocation(), sound, 0.7f, 1.0f);
        } catch (IllegalArgumentException e) {
            try {
                // The string overload takes the key as written. Any failure there is swallowed, so
                // a bad sound key never interrupts a menu action.
                player.playSound(player.getLocation(), soundName, 0.7f, 1.0f);
            } catch (Exception ignored) {
                // Sound not available
            }
        }
    }

    /**
     * Check if a player is in pending input state.
     */
    public boolean hasPendingInput(UUID uuid) {
        // True between a Custom button click and the next chat message, quit or
        // cancelPendingInput.
        return pendingInputs.containsKey(uuid);
    }

    /**
     * Cancel a pending input.
     */
    public void cancelPendingInput(UUID uuid) {
        // Drops the prompt without sending a message or reopening the menu.
        pendingInputs.remove(uuid);
    }

    /**
     * Marker holder that the listeners test with instanceof. getInventory returns null, because
     * only the holder's type is used.
     */
    public static class BankGUIHolder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }
}
