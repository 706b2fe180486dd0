/*
 * Loads the plugin's main config, a messages file and a GUI file for the chosen language, and
 * offers typed getters over them to the rest of the plugin. loadAll runs from the constructor and
 * can be called again to reload; it reads the language key first, because both language file names
 * are built from it. For each language file, the bundled copy is written if none exists on disk,
 * then leaf keys that the bundled copy has but the disk copy lacks are merged in and saved, and
 * only then is the file loaded. Getters read the in-memory configs on every call, so a value
 * changes only after a reload. Message and GUI text getters fill in placeholders and pass the
 * result through ColorUtils.translate, while formatMoney and formatMoneyCompact build display
 * strings from the currency settings.
 */
package de.jalvinix.economy.managers;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.utils.ColorUtils;
import de.jalvinix.economy.utils.CustomItemSupport;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class ConfigManager {

    private final HorizonsEconomy plugin;
    private FileConfiguration config;
    private FileConfiguration messagesConfig;
    private FileConfiguration guiConfig;
    /**
     * Locale code such as de_DE that becomes part of both language file paths, e.g.
     * messages/messages_de_DE.yml.
     */
    private String language;

    public ConfigManager(HorizonsEconomy plugin) {
        this.plugin = plugin;
        loadAll();
    }

    public void loadAll() {
        // Writes config.yml from the jar only when it is absent, then rereads it from disk so that
        // a reload picks up edits made since startup.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        config = plugin.getConfig();
        language = config.getString("language", "de_DE");
        // Messages and GUI must load after language is set, since their file names depend on it.
        loadMessages();
        loadGuiConfig();
    }

    private void loadMessages() {
        String fileName = "messages/messages_" + language + ".yml";
        File file = new File(plugin.getDataFolder(), fileName);
        // Copying first and merging second gives a fresh install the whole bundled file, while an
        // existing file only gains keys it lacks; values already on disk are never overwritten.
        saveDefaultIfMissing(fileName);
        mergeDefaults(fileName, file);
        messagesConfig = YamlConfiguration.loadConfiguration(file);
    }

    private void loadGuiConfig() {
        String fileName = "gui/gui_" + language + ".yml";
        File file = new File(plugin.getDataFolder(), fileName);
        saveDefaultIfMissing(fileName);
        mergeDefaults(fileName, file);
        guiConfig = YamlConfiguration.loadConfiguration(file);
    }

    private void saveDefaultIfMissing(String resourcePath) {
        File file = new File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            // saveResource needs the messages or gui folder to exist under the data folder.
            file.getParentFile().mkdirs();
            try {
                plugin.saveResource(resourcePath, false);
            } catch (IllegalArgumentException e) {
                // A language with no bundled file needs the admin's own. Until it exists the
                // missing file is logged, and loading goes on without it.
                plugin.getLogger().warning(e.getMessage());
            }
        }
    }

    private void mergeDefaults(String resourcePath, File file) {
        try (InputStream in = plugin.getResource(resourcePath)) {
            // There is no bundled resource for this path (for example a custom language), so there
            // are no defaults to merge.
            if (in == null) return;
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
            boolean changed = false;
            // getKeys(true) also lists nested paths; sections are skipped so only leaf values are
            // copied, and a section the user already has still receives its missing children.
            // Example: a bundled pay.sent that is absent on disk is added, while an edited
            // pay.received stays as it is.
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !current.contains(key)) {
                    current.set(key, defaults.get(key));
                    changed = true;
                }
            }
            if (changed) {
                // The file is rewritten only when a key was added, so an up-to-date file is left
                // untouched.
                current.save(file);
            }
        } catch (Exception e) {
            // Any failure while reading or saving is logged, and loading goes on with whatever the
            // file on disk holds.
            plugin.getLogger().log(Level.WARNING, "Could not merge defaults for " + resourcePath, e);
        }
    }

    // ==================== Messages ====================

    public String getLanguage() {
        return language;
    }

    public String getPrefix() {
        // Read again on every call, and every message getter calls it, so a prefix change shows up
        // right after a reload.
        String prefix = messagesConfig.getString("prefix", "&8[&#FFD700ʜᴏʀɪᴢᴏɴѕ&8] ");
        return ColorUtils.translate(prefix);
    }

    public String getMessage(String path) {
        String msg = messagesConfig.getString(path);
        // A missing or empty entry returns null, and sendMessage then sends nothing, so setting a
        // message to an empty string mutes it.
        if (msg == null || msg.isEmpty()) return null;
        msg = msg.replace("{prefix}", getPrefix());
        return ColorUtils.translate(msg);
    }

    public String getMessage(String path, String... replacements) {
        String msg = messagesConfig.getString(path);
        if (msg == null || msg.isEmpty()) return null;
        msg = msg.replace("{prefix}", getPrefix());
        // Replacements come as search/value pairs; the loop stops at length - 1, so a trailing
        // unpaired element is ignored. Example: ("{amount}", "5", "{player}") replaces only
        // {amount}. Pairs are applied in order after {prefix}, so a value that contains {prefix}
        // is not expanded, and translate runs last, over the inserted values too.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return ColorUtils.translate(msg);
    }

    /**
     * Takes the same steps and gives the same result as getMessage(String).
     */
    public String getRawMessage(String path) {
        String msg = messagesConfig.getString(path);
        if (msg == null || msg.isEmpty()) return null;
        msg = msg.replace("{prefix}", getPrefix());
        return ColorUtils.translate(msg);
    }

    public String getRawMessage(String path, String... replacements) {
        String msg = messagesConfig.getString(path);
        if (msg == null || msg.isEmpty()) return null;
        msg = msg.replace("{prefix}", getPrefix());
        for (int i = 0; i < replacements.length - 1; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return ColorUtils.translate(msg);
    }

    public void sendMessage(CommandSender sender, String path) {
        String msg = getMessage(path);
        if (msg != null) sender.sendMessage(msg);
    }

    public void sendMessage(CommandSender sender, String path, String... replacements) {
        String msg = getMessage(path, replacements);
        if (msg != null) sender.sendMessage(msg);
    }

    public List<String> getMessageList(String path) {
        List<String> list = messagesConfig.getStringList(path);
        if (list == null || list.isEmpty()) return Collections.emptyList();
        // A missing path gives an empty list; each line has {prefix} replaced and is translated on
        // its own.
        return list.stream()
                .map(line -> ColorUtils.translate(line.replace("{prefix}", getPrefix())))
                .collect(Collectors.toList());
    }

    // ==================== Currency ====================

    public BigDecimal getDefaultBalance() {
        // BigDecimal.valueOf goes through Double.toString, so a configured 0.01 becomes exactly
        // 0.01 rather than the long binary expansion of the double; every BigDecimal getter in
        // this class works the same way.
        return BigDecimal.valueOf(config.getDouble("currency.default-balance", 0.0));
    }

    public BigDecimal getMaxBalance() {
        return BigDecimal.valueOf(config.getDouble("currency.max-balance", 10_000_000_000_000.0));
    }

    public int getDecimalPlaces() {
        return config.getInt("currency.decimal-places", 2);
    }

    public String getCurrencySingular() {
        return config.getString("currency.name-singular", "Euro");
    }

    public String getCurrencyPlural() {
        return config.getString("currency.name-plural", "Euro");
    }

    public String getCurrencyFormat() {
        return config.getString("currency.format", "<amount> <name>");
    }

    public String getRoundingMode() {
        // Read as text and resolved in formatMoney: NONE or any java.math.RoundingMode name in any
        // letter case, with other text falling back to HALF_UP there.
        return config.getString("currency.rounding-mode", "NONE");
    }

    // ==================== Balance Top ====================

    public long getBalanceTopUpdateTicks() {
        // The default of 300 ticks is 15 seconds at the standard 20 ticks per second.
        return config.getLong("balancetop.update-interval-ticks", 300);
    }

    public int getBalanceTopPageLength() {
        return config.getInt("balancetop.page-length", 10);
    }

    public BigDecimal getBalanceTopMinBalance() {
        return BigDecimal.valueOf(config.getDouble("balancetop.min-balance", 0.01));
    }

    public boolean isConsiderExcludePermission() {
        return config.getBoolean("balancetop.consider-exclude-permission", false);
    }

    public boolean isExcludePermanentlyBanned() {
        return config.getBoolean("balancetop.exclude-permanently-banned-players", false);
    }

    // ==================== Auto Save ====================

    public int getAutoSaveSeconds() {
        return config.getInt("auto-save-seconds", 5);
    }

    // ==================== Money Formatting ====================

    public String formatMoney(BigDecimal amount) {
        // Settings are read again on each call, so a reload applies to the next amount formatted.
        int decimalPlaces = getDecimalPlaces();
        String roundingModeStr = getRoundingMode();

        RoundingMode roundingMode;
        try {
            if (roundingModeStr.equalsIgnoreCase("NONE")) {
                // "NONE" = no rounding; fails if the value has more decimals than allowed
                roundingMode = RoundingMode.UNNECESSARY;
            } else {
                // toUpperCase lets half_even and similar match; an unknown name throws
                // IllegalArgumentException, which is caught below.
                roundingMode = RoundingMode.valueOf(roundingModeStr.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            roundingMode = RoundingMode.HALF_UP;
        }

        BigDecimal scaled;
        try {
            // Example with 2 places: 1.005 under NONE throws because UNNECESSARY cannot drop the
            // digit, is caught, and becomes 1.01 under HALF_UP; 1.5 simply becomes 1.50.
            scaled = amount.setScale(decimalPlaces, roundingMode);
        } catch (ArithmeticException e) {
            // If UNNECESSARY fails, fall back to HALF_UP rounding
            scaled = amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
        }

        // toPlainString prints digits even for a negative scale: 12345 at -2 places with HALF_UP
        // is 1.23E+4 internally but prints as 12300.
        String amountStr = scaled.toPlainString();

        // Singular name only for exactly one
        boolean isSingular = scaled.compareTo(BigDecimal.ONE) == 0;
        // The comparison uses the scaled value, so 1.00 counts as one, and 0.999 at 2 places with
        // HALF_UP rounds to 1.00 and is singular too.
        String currencyName = isSingular ? getCurrencySingular() : getCurrencyPlural();

        String format = getCurrencyFormat();
        // Example: the format "<amount> <name>" with 1.50 gives "1.50 Euro" under the default
        // names.
        format = format.replace("<amount>", amountStr);
        format = format.replace("<name>", currencyName);

        return format;
    }

    public String formatMoneyCompact(BigDecimal amount) {
        if (!isAbbreviationsEnabled()) {
            return formatMoney(amount);
        }

        // Thresholds use the absolute value, so negative amounts are abbreviated too, while the
        // division below keeps the sign.
        BigDecimal abs = amount.abs();
        BigDecimal trillion = new BigDecimal("1000000000000");
        BigDecimal billion = new BigDecimal("1000000000");
        BigDecimal million = new BigDecimal("1000000");
        BigDecimal thousand = new BigDecimal("1000");

        String suffix;
        BigDecimal divisor;

        // The largest matching unit wins, and amounts under 1000 fall through to the full
        // formatMoney output.
        if (abs.compareTo(trillion) >= 0) {
            suffix = getAbbreviationSuffix("T");
            divisor = trillion;
        } else if (abs.compareTo(billion) >= 0) {
            suffix = getAbbreviationSuffix("B");
            divisor = billion;
        } else if (abs.compareTo(million) >= 0) {
            suffix = getAbbreviationSuffix("M");
            divisor = million;
        } else if (abs.compareTo(thousand) >= 0) {
            suffix = getAbbreviationSuffix("K");
            divisor = thousand;
        } else {
            return formatMoney(amount);
        }

        int abbreviationDecimals = getAbbreviationDecimals();
        // Rounded to the abbreviation's own decimal places, not currency.decimal-places. Example:
        // 1,250,000 with 1 place divides to 1.25, rounds to 1.3, and shows as 1.3M with the
        // default suffix.
        BigDecimal divided = amount.divide(divisor, abbreviationDecimals, RoundingMode.HALF_UP);
        // stripTrailingZeros drops a bare .0, so 2,000,000 prints as 2M; toPlainString keeps a
        // stripped 1000 as digits instead of 1E+3.
        String amountStr = divided.stripTrailingZeros().toPlainString();

        // Abbreviated amounts always use the plural name, even when the number shown is 1.
        String currencyName = getCurrencyPlural();
        String format = getCurrencyFormat();
        format = format.replace("<amount>", amountStr + suffix);
        format = format.replace("<name>", currencyName);

        return format;
    }

    // ==================== Abbreviations ====================

    public boolean isAbbreviationsEnabled() {
        return config.getBoolean("currency.abbreviations.enabled", true);
    }

    public int getAbbreviationDecimals() {
        return config.getInt("currency.abbreviations.decimal-places", 1);
    }

    public String getAbbreviationSuffix(String key) {
        // With no configured suffix, the key itself (K, M, B or T) is used.
        return config.getString("currency.abbreviations.suffixes." + key, key);
    }

    // ==================== Tax ====================

    public double getTaxRate() {
        return config.getDouble("tax.rate", 0.0);
    }

    public boolean isTaxEnabled() {
        return config.getBoolean("tax.enabled", false);
    }

    public String getTaxDestination() {
        return config.getString("tax.destination", "remove");
    }

    // ==================== Banknotes ====================

    public boolean isBanknotesEnabled() {
        return config.getBoolean("banknotes.enabled", true);
    }

    public String getBanknoteItemName() {
        return config.getString("banknotes.item-name", "&#FFD700ʙᴀɴᴋɴᴏᴛᴇ");
    }

    public List<String> getBanknoteLore() {
        return config.getStringList("banknotes.item-lore");
    }

    public BigDecimal getBanknoteMinAmount() {
        return BigDecimal.valueOf(config.getDouble("banknotes.min-amount", 1.0));
    }

    public BigDecimal getBanknoteMaxAmount() {
        return BigDecimal.valueOf(config.getDouble("banknotes.max-amount", 1_000_000_000.0));
    }

    // ==================== Bank ====================

    public boolean isBankEnabled() {
        return config.getBoolean("bank.enabled", false);
    }

    public BigDecimal getBankMaxBalance() {
        return BigDecimal.valueOf(config.getDouble("bank.max-balance", 10_000_000_000_000.0));
    }

    public BigDecimal getBankMinDeposit() {
        return BigDecimal.valueOf(config.getDouble("bank.min-deposit", 1.0));
    }

    public BigDecimal getBankMinWithdraw() {
        return BigDecimal.valueOf(config.getDouble("bank.min-withdraw", 1.0));
    }

    public boolean isInterestEnabled() {
        return config.getBoolean("bank.interest.enabled", false);
    }

    public double getInterestRate() {
        return config.getDouble("bank.interest.rate", 1.0);
    }

    public long getInterestIntervalMinutes() {
        return config.getLong("bank.interest.interval-minutes", 60);
    }

    public BigDecimal getInterestMaxPayout() {
        return BigDecimal.valueOf(config.getDouble("bank.interest.max-payout", 0.0));
    }

    public BigDecimal getInterestMinBalance() {
        return BigDecimal.valueOf(config.getDouble("bank.interest.min-balance", 100.0));
    }

    // ==================== Pay Confirmation ====================

    public boolean isPayConfirmEnabled() {
        return config.getBoolean("pay-confirmation.enabled", false);
    }

    public BigDecimal getPayConfirmThreshold() {
        return BigDecimal.valueOf(config.getDouble("pay-confirmation.threshold", 10000.0));
    }

    public int getPayConfirmTimeoutSeconds() {
        return config.getInt("pay-confirmation.timeout-seconds", 30);
    }

    // ==================== Death Penalty ====================

    public boolean isDeathPenaltyEnabled() {
        return config.getBoolean("death-penalty.enabled", false);
    }

    public double getDeathPenaltyPercentage() {
        return config.getDouble("death-penalty.percentage", 20.0);
    }

    public BigDecimal getDeathPenaltyMinDeduction() {
        return BigDecimal.valueOf(config.getDouble("death-penalty.min-deduction", 0.0));
    }

    public BigDecimal getDeathPenaltyMaxDeduction() {
        return BigDecimal.valueOf(config.getDouble("death-penalty.max-deduction", 0.0));
    }

    // ==================== Offline Notifications ====================

    public boolean isOfflineNotificationsEnabled() {
        return config.getBoolean("offline-notifications.enabled", true);
    }

    public int getOfflineNotificationDelay() {
        return config.getInt("offline-notifications.delay-ticks", 40);
    }

    // ==================== Storage ====================

    public String getStorageType() {
        return config.getString("storage.type", "JSON");
    }

    public String getDatabaseHost() {
        return config.getString("storage.mysql.host", "localhost");
    }

    public int getDatabasePort() {
        return config.getInt("storage.mysql.port", 3306);
    }

    public String getDatabaseName() {
        return config.getString("storage.mysql.database", "horizonseconomy");
    }

    public String getDatabaseUsername() {
        return config.getString("storage.mysql.username", "root");
    }

    public String getDatabasePassword() {
        return config.getString("storage.mysql.password", "");
    }

    public String getDatabaseTablePrefix() {
        return config.getString("storage.mysql.table-prefix", "heco_");
    }

    public int getDatabasePoolSize() {
        return config.getInt("storage.mysql.pool-size", 10);
    }

    public String getSqlitePath() {
        return config.getString("storage.sqlite.file", "economy.db");
    }

    // ==================== GUI Config ====================

    public FileConfiguration getGuiConfig() {
        return guiConfig;
    }

    public String getGuiString(String path) {
        String val = guiConfig.getString(path);
        // Unlike getGuiString(path, def), a missing path returns null and nothing is translated.
        return val != null ? ColorUtils.translate(val) : null;
    }

    public String getGuiString(String path, String def) {
        String val = guiConfig.getString(path, def);
        return ColorUtils.translate(val);
    }

    public Material getGuiMaterial(String path, Material def) {
        String val = guiConfig.getString(path);
        // A missing entry or an unknown name returns def; the value is uppercased so emerald
        // matches EMERALD.
        if (val == null) return def;
        try {
            return Material.valueOf(val.toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Returns an ItemStack for a GUI config path.
     * Supports both custom items and vanilla materials ("EMERALD").
     */
    public ItemStack getGuiItemStack(String path, Material def) {
        String val = guiConfig.getString(path);
        if (val == null) return new ItemStack(def);

        // Try custom item first
        ItemStack custom = CustomItemSupport.getCustomItem(val);
        // The raw string is passed unchanged to the custom item lookup first; only when that
        // yields null is it read as a vanilla material name.
        if (custom != null) return custom;

        // Fall back to vanilla material
        try {
            return new ItemStack(Material.valueOf(val.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return new ItemStack(def);
        }
    }

    public int getGuiInt(String path, int def) {
        return guiConfig.getInt(path, def);
    }

    public List<String> getGuiLore(String path) {
        // A missing path yields an empty list, and each line is translated on its own.
        return guiConfig.getStringList(path).stream()
                .map(ColorUtils::translate)
                .collect(Collectors.toList());
    }

    public List<String> getGuiLore(String path, String... replacements) {
        return guiConfig.getStringList(path).stream()
                .map(line -> {
                    String result = line;
                    // Follows the same pair rule as getMessage: search/value pairs applied in
                    // order to each line, with an unpaired last element ignored; {prefix} is not
                    // filled in here.
                    for (int i = 0; i < replacements.length - 1; i += 2) {
                        result = result.replace(replacements[i], replacements[i + 1]);
                    }
                    return ColorUtils.translate(result);
                })
                .collect(Collectors.toList());
    }

    public String getGuiSound(String path) {
        // Returned as stored, with no translation or checking.
        return guiConfig.getString(path);
    }
}
