/*
 * Registers an inner Vault Economy implementation with Bukkit's services manager when the Vault
 * plugin is present, and removes it in unhook; setup must succeed first, or unhook does nothing.
 * VaultEconomy reads balances and accounts through AccountManager, takes decimals, rounding,
 * limits and formatting from ConfigManager, and records every failed wallet withdrawal or deposit
 * except zero, and every successful nonzero one, through the transaction logger. All name-based
 * and world-based overloads end up in the OfflinePlayer overloads, so each player has one global
 * wallet. The outer class also offers plain helpers that call AccountManager directly, with no
 * logging and no response objects.
 */
package de.jalvinix.economy.hooks;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.managers.AccountManager;
import de.jalvinix.economy.managers.ConfigManager;
import de.jalvinix.economy.models.PlayerAccount;
import de.jalvinix.economy.utils.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import net.milkbowl.vault.economy.AbstractEconomy;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

public class VaultHook {

    private final HorizonsEconomy plugin;
    /**
     * Null until setup registers a provider; unhook uses this to tell whether there is anything to
     * unregister.
     */
    private VaultEconomy economy;
    
    public VaultHook(HorizonsEconomy plugin) {
        this.plugin = plugin;
    }
    
    public boolean setup() {
        // Without Vault nothing is created or registered, and the caller gets false.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        economy = new VaultEconomy();
        // Highest priority makes this provider rank above other Economy registrations of lower
        // priority when the services manager is asked for one.
        Bukkit.getServicesManager().register(Economy.class, economy, plugin, ServicePriority.Highest);
        plugin.getLogger().info("Vault economy provider registered.");
        return true;
    }
    
    public void unhook() {
        if (economy != null) {
            Bukkit.getServicesManager().unregister(Economy.class, economy);
            plugin.getLogger().info("Vault economy provider unregistered.");
        }
    }
    
    /**
     * Unlike VaultEconomy.has, this compares exact BigDecimal values. compareTo ignores scale, so
     * a balance of 10.00 satisfies an amount of 10.0. A null player or a missing account gives
     * false.
     */
    public boolean hasBalance(OfflinePlayer player, double amount) {
        if (player == null) {
            return false;
        }
        
        AccountManager accountManager = plugin.getAccountManager();
        PlayerAccount account = accountManager.getAccount(player.getUniqueId());
        
        if (account == null) {
            return false;
        }
        
        return account.getBalance().compareTo(BigDecimal.valueOf(amount)) >= 0;
    }
    
    /**
     * Zero and negative amounts are refused before AccountManager is reached. The amount is scaled
     * with HALF_UP rather than the configured rounding mode that VaultEconomy uses.
     */
    public boolean withdrawMoney(OfflinePlayer player, double amount) {
        if (player == null || amount <= 0) {
            return false;
        }
        
        return plugin.getAccountManager().withdraw(player.getUniqueId(), toBigDecimal(amount));
    }
    
    public boolean depositMoney(OfflinePlayer player, double amount) {
        if (player == null || amount <= 0) {
            return false;
        }
        
        return plugin.getAccountManager().deposit(player.getUniqueId(), toBigDecimal(amount));
    }
    
    /**
     * Returns 0 both for a null player and for a player without an account.
     */
    public double getBalance(OfflinePlayer player) {
        if (player == null) {
            return 0;
        }
        
        AccountManager accountManager = plugin.getAccountManager();
        PlayerAccount account = accountManager.getAccount(player.getUniqueId());
        
        if (account == null) {
            return 0;
        }
        
        return account.getBalance().doubleValue();
    }
    
    public String formatMoney(double amount) {
        return plugin.getConfigManager().formatMoney(BigDecimal.valueOf(amount));
    }
    
    /**
     * BigDecimal.valueOf starts from the double's shortest decimal string, so with 2 decimal
     * places, 1.005 becomes 1.005 and then rounds HALF_UP to 1.01.
     */
    private BigDecimal toBigDecimal(double amount) {
        int decimalPlaces = plugin.getConfigManager().getDecimalPlaces();
        return BigDecimal.valueOf(amount).setScale(decimalPlaces, RoundingMode.HALF_UP);
    }
    
    /**
     * Used only for log entries. It tries the name stored with the account, then Bukkit's name,
     * then the UUID string, so it never returns null.
     */
    private String getPlayerName(OfflinePlayer player) {
        String name = plugin.getAccountManager().getPlayerName(player.getUniqueId());
        if (name != null) {
            return name;
        }
        
        name = player.getName();
        return name != null ? name : player.getUniqueId().toString();
    }
    
    /**
     * A non-static inner class, so every method reads the outer plugin's current managers at call
     * time rather than caching them.
     */
    public class VaultEconomy extends AbstractEconomy {
        
        @Override
        public boolean isEnabled() {
            return plugin.isEnabled();
        }
        
        @Override
        public String getName() {
            return "HorizonsEconomy";
        }
        
        @Override
        public boolean hasBankSupport() {
            // All bank operations below answer NOT_IMPLEMENTED; player bank balances are reachable
            // only through the placeholder hook.
            return false;
        }
        
        @Override
        public int fractionalDigits() {
            // Reports the same decimal count that deposits and withdrawals round to.
            return plugin.getConfigManager().getDecimalPlaces();
        }
        
        @Override
        public String format(double amount) {
            return plugin.getConfigManager().formatMoney(BigDecimal.valueOf(amount));
        }
        
        @Override
        public String currencyNamePlural() {
            return plugin.getConfigManager().getCurrencyPlural();
        }
        
        @Override
        public String currencyNameSingular() {
            return plugin.getConfigManager().getCurrencySingular();
        }
        
        @Override
        public boolean hasAccount(String playerName) {
            // The name is first resolved to an OfflinePlayer through Bukkit; the account check
            // itself is done by UUID.
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            return plugin.getAccountManager().hasAccount(player.getUniqueId());
        }
        
        @Override
        public boolean hasAccount(OfflinePlayer player) {
            return plugin.getAccountManager().hasAccount(player.getUniqueId());
        }
        
        @Override
        public boolean hasAccount(String playerName, String worldName) {
            // The world is ignored, since each player has a single global account.
            return hasAccount(playerName);
        }
        
        @Override
        public boolean hasAccount(OfflinePlayer player, String worldName) {
            return hasAccount(player);
        }
        
        @Override
        public double getBalance(String playerName) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            return getBalance(player);
        }
        
        /**
         * The player must be non-null, because getUniqueId is called on it right away; a missing
         * account reads as 0.0.
         */
        @Override
        public double getBalance(OfflinePlayer player) {
            AccountManager accountManager = plugin.getAccountManager();
            PlayerAccount account = accountManager.getAccount(player.getUniqueId());
            
            if (account == null) {
                return 0.0;
            }
            
            return account.getBalance().doubleValue();
        }
        
        @Override
        public double getBalance(String playerName, String world) {
            return getBalance(playerName);
        }
        
        @Override
        public double getBalance(OfflinePlayer player, String world) {
            return getBalance(player);
        }
        
        @Override
        public boolean has(String playerName, double amount) {
            // These checks use doubles, and a missing account counts as 0.0, so has(name, 0) is
            // true and any positive amount is false.
            return getBalance(playerName) >= amount;
        }
        
        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return getBalance(player) >= amount;
        }
        
        @Override
        public boolean has(String playerName, String worldName, double amount) {
            return has(playerName, amount);
        }
        
        @Override
        public boolean has(OfflinePlayer player, String worldName, double amount) {
            return has(player, amount);
        }
        
        @Override
        public EconomyResponse withdrawPlayer(String playerName, double amount) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            return withdrawPlayer(player, amount);
        }
        
        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            // The name is resolved first because every logged failure path below needs it.
            String pName = getPlayerName(player);
            
            if (amount < 0) {
                String error = "Cannot withdraw negative amount.";
                plugin.getTransactionLogger().logVaultWithdrawFail(pName, player.getUniqueId(), 
                    String.valueOf(amount), error);
                return new EconomyResponse(0.0, getBalance(player), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            // A zero withdrawal succeeds without touching the account and without a log entry.
            if (amount == 0) {
                return new EconomyResponse(0.0, getBalance(player), 
                    EconomyResponse.ResponseType.SUCCESS, "");
            }
            
            AccountManager accountManager = plugin.getAccountManager();
            PlayerAccount account = accountManager.getAccount(player.getUniqueId());
            
            if (account == null) {
                String error = "Account does not exist.";
                plugin.getTransactionLogger().logVaultWithdrawFail(pName, player.getUniqueId(), 
                    String.valueOf(amount), error);
                // When no account exists, the reported balance is 0.0 rather than a looked-up
                // value.
                return new EconomyResponse(0.0, 0.0, 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            ConfigManager config = plugin.getConfigManager();
            // A null result is reported as too many decimal places for the configured precision;
            // the request is then refused rather than changed.
            BigDecimal rounded = Util.applyRounding(BigDecimal.valueOf(amount), config.getDecimalPlaces(), 
                config.getRoundingMode());
            
            if (rounded == null) {
                String error = "Amount has too many decimal places. Maximum: " + 
                    config.getDecimalPlaces();
                plugin.getTransactionLogger().logVaultWithdrawFail(pName, player.getUniqueId(), 
                    String.valueOf(amount), error);
                return new EconomyResponse(0.0, account.getBalance().doubleValue(), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            // Funds are checked against the rounded amount; for example, a balance of 5.00 refuses
            // a rounded 5.01. This failure logs the rounded amount, while the earlier failures log
            // the raw double.
            if (account.getBalance().compareTo(rounded) < 0) {
                String error = "Insufficient funds.";
                plugin.getTransactionLogger().logVaultWithdrawFail(pName, player.getUniqueId(), 
                    rounded.toPlainString(), error);
                return new EconomyResponse(0.0, account.getBalance().doubleValue(), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            // AccountManager can still refuse the withdrawal after these checks; that case gets
            // its own "Withdrawal failed." response.
            boolean success = accountManager.withdraw(player.getUniqueId(), rounded);
            
            if (success) {
                // The balance is read again after the change so the response and the log show the
                // stored result. The response reports the rounded amount that was actually
                // withdrawn, not the amount requested.
                double newBalance = getBalance(player);
                plugin.getTransactionLogger().logVaultWithdrawSuccess(pName, player.getUniqueId(), 
                    rounded.toPlainString(), String.valueOf(newBalance));
                return new EconomyResponse(rounded.doubleValue(), newBalance, 
                    EconomyResponse.ResponseType.SUCCESS, "");
            } else {
                String error = "Withdrawal failed.";
                plugin.getTransactionLogger().logVaultWithdrawFail(pName, player.getUniqueId(), 
                    rounded.toPlainString(), error);
                return new EconomyResponse(0.0, getBalance(player), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
        }
        
        @Override
        public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
            return withdrawPlayer(playerName, amount);
        }
        
        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
            return withdrawPlayer(player, amount);
        }
        
        @Override
        public EconomyResponse depositPlayer(String playerName, double amount) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            return depositPlayer(player, amount);
        }
        
        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            String pName = getPlayerName(player);
            
            if (amount < 0) {
                String error = "Cannot deposit negative amount.";
                plugin.getTransactionLogger().logVaultDepositFail(pName, player.getUniqueId(), 
                    String.valueOf(amount), error);
                return new EconomyResponse(0.0, getBalance(player), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            // As with withdrawals, a zero deposit returns success at once and is not logged.
            if (amount == 0) {
                return new EconomyResponse(0.0, getBalance(player), 
                    EconomyResponse.ResponseType.SUCCESS, "");
            }
            
            AccountManager accountManager = plugin.getAccountManager();
            PlayerAccount account = accountManager.getAccount(player.getUniqueId());
            
            if (account == null) {
                String error = "Account does not exist.";
                plugin.getTransactionLogger().logVaultDepositFail(pName, player.getUniqueId(), 
                    String.valueOf(amount), error);
                return new EconomyResponse(0.0, 0.0, 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            ConfigManager config = plugin.getConfigManager();
            // Deposits use the same rounding rule as withdrawals, so a null result is refused in
            // the same way.
            BigDecimal rounded = Util.applyRounding(BigDecimal.valueOf(amount), config.getDecimalPlaces(), 
                config.getRoundingMode());
            
            if (rounded == null) {
                String error = "Amount has too many decimal places. Maximum: " + 
                    config.getDecimalPlaces();
                plugin.getTransactionLogger().logVaultDepositFail(pName, player.getUniqueId(), 
                    String.valueOf(amount), error);
                return new EconomyResponse(0.0, account.getBalance().doubleValue(), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            // The projected balance is checked before the deposit is made; reaching the maximum
            // exactly is allowed. With a maximum of 1000 and a balance of 990, a deposit of 10
            // passes and 10.01 fails.
            BigDecimal newBalance = account.getBalance().add(rounded);
            BigDecimal maxBalance = config.getMaxBalance();
            
            if (newBalance.compareTo(maxBalance) > 0) {
                String error = "Deposit would exceed maximum balance.";
                plugin.getTransactionLogger().logVaultDepositFail(pName, player.getUniqueId(), 
                    rounded.toPlainString(), error);
                return new EconomyResponse(0.0, account.getBalance().doubleValue(), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
            
            // A refusal from AccountManager here is logged with the rounded amount and reported
            // with a fresh balance read.
            boolean success = accountManager.deposit(player.getUniqueId(), rounded);
            
            if (success) {
                // The stored balance is read back after depositing, so the response shows what the
                // account now holds rather than the earlier projection.
                double resultBalance = getBalance(player);
                plugin.getTransactionLogger().logVaultDepositSuccess(pName, player.getUniqueId(), 
                    rounded.toPlainString(), String.valueOf(resultBalance));
                return new EconomyResponse(rounded.doubleValue(), resultBalance, 
                    EconomyResponse.ResponseType.SUCCESS, "");
            } else {
                String error = "Deposit failed.";
                plugin.getTransactionLogger().logVaultDepositFail(pName, player.getUniqueId(), 
                    rounded.toPlainString(), error);
                return new EconomyResponse(0.0, getBalance(player), 
                    EconomyResponse.ResponseType.FAILURE, error);
            }
        }
        
        @Override
        public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
            return depositPlayer(playerName, amount);
        }
        
        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
            return depositPlayer(player, amount);
        }
        
        @Override
        public boolean createPlayerAccount(String playerName) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            return createPlayerAccount(player);
        }
        
        /**
         * Returns false for an existing account. Otherwise it creates one using Bukkit's current
         * name for the player and reports true.
         */
        @Override
        public boolean createPlayerAccount(OfflinePlayer player) {
            AccountManager accountManager = plugin.getAccountManager();
            
            if (accountManager.hasAccount(player.getUniqueId())) {
                return false;
            }
            
            accountManager.getOrCreateAccount(player.getUniqueId(), player.getName());
            return true;
        }
        
        @Override
        public boolean createPlayerAccount(String playerName, String worldName) {
            return createPlayerAccount(playerName);
        }
        
        @Override
        public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
            return createPlayerAccount(player);
        }
        
        @Override
        public EconomyResponse createBank(String name, String player) {
            // Every bank operation returns zero amounts with NOT_IMPLEMENTED, matching
            // hasBankSupport.
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse createBank(String name, OfflinePlayer player) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse deleteBank(String name) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse bankBalance(String name) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse bankHas(String name, double amount) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse bankWithdraw(String name, double amount) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse bankDeposit(String name, double amount) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse isBankOwner(String name, String playerName) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse isBankMember(String name, String playerName) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public EconomyResponse isBankMember(String name, OfflinePlayer player) {
            return new EconomyResponse(0.0, 0.0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, 
                "Banks are not supported.");
        }
        
        @Override
        public List<String> getBanks() {
            // There are no banks, so callers get an empty list rather than null.
            return Collections.emptyList();
        }
    }
}
