/*
 * Answers PlaceholderAPI requests with economy values taken from the plugin's managers. onRequest
 * first tries the per-player keys, which need a non-null player and use AccountManager. It then
 * tries the server-wide keys, which use ConfigManager and BalanceTopManager, and then the
 * "richest_" leaderboard keys. Any key that matches none of these returns null.
 */
package de.jalvinix.economy.hooks;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.managers.AccountManager;
import de.jalvinix.economy.managers.BalanceTopManager;
import de.jalvinix.economy.models.PlayerAccount;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceholderHook extends PlaceholderExpansion {

    private final HorizonsEconomy plugin;

    public PlaceholderHook(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // Under PlaceholderAPI's %identifier_params% form, this is the prefix, as in
        // %horizonseconomy_balance%; onRequest receives only the part after the underscore.
        return "horizonseconomy";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "Example Studio";
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    @Nullable
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        AccountManager accountManager = plugin.getAccountManager();
        BalanceTopManager balanceTopManager = plugin.getBalanceTopManager();

        // All four fallbacks are read on every request, but only the richest_ lookups use them.
        // Each defaults to "N/A" when its config key is missing.
        final String fallbackName = plugin.getConfig().getString("placeholders.balancetop-position-name-none", "N/A");
        final String fallbackUuid = plugin.getConfig().getString("placeholders.balancetop-position-uuid-none", "N/A");
        final String fallbackBalance = plugin.getConfig().getString("placeholders.balancetop-position-balance-none", "N/A");
        final String fallbackBalanceFmt = plugin.getConfig().getString("placeholders.balancetop-position-balance-formatted-none", "N/A");

        // With a null player, every per-player key skips this block and falls through, so it ends
        // up returning null.
        if (player != null) {
            // A missing account is not an error: each branch below returns a zero amount, and
            // accepting_payments returns "true".
            PlayerAccount account = accountManager.getAccount(player.getUniqueId());

            if (params.equalsIgnoreCase("balance")) {
                if (account == null) {
                    return plugin.getConfigManager().formatMoney(BigDecimal.ZERO);
                }
                return plugin.getConfigManager().formatMoney(account.getBalance());
            }

            if (params.equalsIgnoreCase("balance_raw")) {
                if (account == null) return "0";
                // toPlainString avoids exponent notation, so a balance with negative scale still
                // prints all of its digits.
                return account.getBalance().toPlainString();
            }

            if (params.equalsIgnoreCase("balance_compact")) {
                if (account == null) return plugin.getConfigManager().formatMoneyCompact(BigDecimal.ZERO);
                return plugin.getConfigManager().formatMoneyCompact(account.getBalance());
            }

            if (params.equalsIgnoreCase("accepting_payments")) {
                if (account == null) return "true";
                return String.valueOf(account.isAcceptingPayments());
            }

            if (params.equalsIgnoreCase("bank_balance")) {
                if (account == null) {
                    return plugin.getConfigManager().formatMoney(BigDecimal.ZERO);
                }
                return plugin.getConfigManager().formatMoney(account.getBankBalance());
            }

            if (params.equalsIgnoreCase("bank_balance_raw")) {
                if (account == null) return "0";
                return account.getBankBalance().toPlainString();
            }

            if (params.equalsIgnoreCase("bank_balance_compact")) {
                if (account == null) return plugin.getConfigManager().formatMoneyCompact(BigDecimal.ZERO);
                return plugin.getConfigManager().formatMoneyCompact(account.getBankBalance());
            }

            if (params.equalsIgnoreCase("player_total_balance")) {
                if (account == null) {
                    return plugin.getConfigManager().formatMoney(BigDecimal.ZERO);
                }
                // The total is wallet plus bank; for example, 150.00 + 50.00 is formatted as
                // 200.00.
                return plugin.getConfigManager().formatMoney(account.getBalance().add(account.getBankBalance()));
            }

            if (params.equalsIgnoreCase("player_total_balance_raw")) {
                if (account == null) return "0";
                return account.getBalance().add(account.getBankBalance()).toPlainString();
            }
        }

        if (params.equalsIgnoreCase("interest_rate")) {
            // The configured rate is shown as is with a percent sign added, so 2.5 becomes "2.5%".
            return plugin.getConfigManager().getInterestRate() + "%";
        }

        if (params.equalsIgnoreCase("interest_rate_raw")) {
            return String.valueOf(plugin.getConfigManager().getInterestRate());
        }

        if (params.equalsIgnoreCase("interest_interval")) {
            return String.valueOf(plugin.getConfigManager().getInterestIntervalMinutes());
        }

        if (params.equalsIgnoreCase("combined_total_balance")) {
            return balanceTopManager.getCombinedTotal().toPlainString();
        }

        if (params.equalsIgnoreCase("combined_total_balance_formatted")) {
            return plugin.getConfigManager().formatMoney(balanceTopManager.getCombinedTotal());
        }

        // This gives the same output as combined_total_balance_formatted.
        if (params.equalsIgnoreCase("total_balance")) {
            return plugin.getConfigManager().formatMoney(balanceTopManager.getCombinedTotal());
        }

        // The prefix is matched case-sensitively, while the field after the position is
        // lowercased.
        if (params.startsWith("richest_")) {
            // The limit of 3 keeps multi-word fields whole: "richest_2_balance_formatted" splits
            // into ["richest", "2", "balance_formatted"].
            String[] parts = params.split("_", 3);
            if (parts.length >= 3) {
                try {
                    // Positions in the key count from 1 and are converted to a 0-based index, so
                    // "2" asks for index 1. A non-numeric position throws and the request returns
                    // null.
                    int position = Integer.parseInt(parts[1]) - 1;
                    String type = parts[2].toLowerCase();
                    
                    Map.Entry<UUID, BigDecimal> entry = balanceTopManager.getEntry(position);
                    
                    // An unknown field matches no case, leaves the switch and reaches the final
                    // return null.
                    switch (type) {
                        case "name":
                            if (entry == null) return fallbackName;
                            // Even when a leaderboard entry exists, a UUID with no stored name
                            // still gets the name fallback.
                            String name = accountManager.getPlayerName(entry.getKey());
                            return name != null ? name : fallbackName;
                        case "uuid":
                            if (entry == null) return fallbackUuid;
                            return entry.getKey().toString();
                        case "balance":
                            if (entry == null) return fallbackBalance;
                            return entry.getValue().toPlainString();
                        case "balance_formatted":
                            if (entry == null) return fallbackBalanceFmt;
                            return plugin.getConfigManager().formatMoney(entry.getValue());
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }
}
