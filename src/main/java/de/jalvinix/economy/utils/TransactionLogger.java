/*
 * Logs economy transactions from configurable templates to the plugin's console logger and,
 * optionally, to a size-rotated file. Each public method passes its config key and
 * placeholder/value pairs to log(). log() checks logging.<key>.enabled, loads
 * logging.<key>.message, substitutes the values and writes the result to each enabled output. The
 * file output is set up once in the constructor from logging.log-file and released by shutdown().
 * The per-type switches, the templates and logging.log-console are re-read from config on every
 * call.
 */
package de.jalvinix.economy.utils;

import de.jalvinix.economy.HorizonsEconomy;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Handles all transaction logging with customizable messages
 */
public class TransactionLogger {
    
    /**
     * Supplies the config, the data folder and the console logger.
     */
    private final HorizonsEconomy plugin;
    /**
     * Null when logging.log-file is false; log() then skips file output.
     */
    private Logger fileLogger;
    /**
     * Kept so that shutdown() can close it; null when file logging is off or the file could not be
     * opened.
     */
    private FileHandler fileHandler;
    
    public TransactionLogger(HorizonsEconomy plugin) {
        this.plugin = plugin;
        // File logging is decided once here, so changing logging.log-file later has no effect on
        // this instance.
        setupFileLogger();
    }
    
    /**
     * Setup file logger for transaction logs
     */
    private void setupFileLogger() {
        FileConfiguration config = plugin.getConfig();
        
        if (!config.getBoolean("logging.log-file", true)) {
            return;
        }
        
        try {
            // Logger.getLogger returns the same named instance each time, so handlers attached by
            // an earlier TransactionLogger would still be present; the loop below removes them.
            fileLogger = Logger.getLogger("HorizonsEconomy.Transactions");
            // Disabling parent handlers keeps transaction records from also reaching the parent
            // loggers' handlers; console echoing is done separately in log().
            fileLogger.setUseParentHandlers(false);
            
            // Remove existing handlers to prevent duplicates
            for (Handler handler : fileLogger.getHandlers()) {
                fileLogger.removeHandler(handler);
            }
            
            // The file lives in the plugin's data folder. The handler caps each file at 5 * 1024 *
            // 1024 = 5,242,880 bytes, rotates across 3 files, and appends (true), so existing logs
            // are extended rather than overwritten.
            File transactionFile = new File(plugin.getDataFolder(), "transactions.log");
            
            // Create file handler with rotation (5MB max per file, 3 files)
            fileHandler = new FileHandler(transactionFile.getAbsolutePath(), 
                5 * 1024 * 1024, 3, true);
            fileHandler.setFormatter(new LogFormatter());
            fileHandler.setEncoding("UTF-8");
            
            fileLogger.addHandler(fileHandler);
            // Level.ALL ensures that the info() calls in log() pass this logger's level check.
            fileLogger.setLevel(Level.ALL);
            
        } catch (IOException e) {
            // On failure only a warning is printed. fileLogger may already be assigned without a
            // handler, so later writes to it reach no file.
            plugin.getLogger().warning("Could not create transaction log file: " + e.getMessage());
        }
    }
    
    /**
     * Close file handlers
     */
    public void shutdown() {
        // Null when file logging was never set up, so there is nothing to close.
        if (fileHandler != null) {
            fileHandler.close();
        }
    }
    
    /**
     * Check if a log type is enabled
     */
    private boolean shouldLog(String configKey) {
        // A missing key defaults to enabled, so a log type is on unless its enabled flag is
        // explicitly false.
        return plugin.getConfig().getBoolean("logging." + configKey + ".enabled", true);
    }
    
    /**
     * Get log message from config
     */
    private String getLogMessage(String configKey) {
        // A missing message key yields an empty string, which is still written if the type is
        // enabled.
        return plugin.getConfig().getString("logging." + configKey + ".message", "");
    }
    
    /**
     * Log a message with placeholder replacement
     */
    private void log(String configKey, String... replacements) {
        // A disabled type returns before the template or any output is touched.
        if (!shouldLog(configKey)) {
            return;
        }
        
        // Pairs are applied in order with literal String.replace. With the template "<player> paid
        // <amount>" and the pairs "<player>","Alex","<amount>","5", the result is "Alex paid 5".
        // The length - 1 bound ignores a trailing unpaired argument, and a null value throws.
        String message = getLogMessage(configKey);
        
        // Replace placeholders
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        
        // Console output goes through the plugin logger at INFO and is on by default.
        boolean logConsole = plugin.getConfig().getBoolean("logging.log-console", true);
        
        if (logConsole) {
            plugin.getLogger().info(message);
        }
        
        // File output depends only on whether fileLogger was created, not on log-console.
        if (fileLogger != null) {
            fileLogger.info(message);
        }
    }
    
    /**
     * Log account creation
     */
    public void logAccountCreation(String playerName, UUID uuid, String defaultBalance) {
        // uuid must be non-null because toString() is called on it; the same holds for every UUID
        // parameter below.
        log("account-creation-success",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<default_balance>", defaultBalance);
    }
    
    /**
     * Log account creation failure
     */
    public void logAccountCreationFailed(String playerName, UUID uuid) {
        log("account-creation-fail",
            "<player>", playerName,
            "<uuid>", uuid.toString());
    }
    
    /**
     * Log balance set
     */
    public void logBalanceSet(String playerName, UUID uuid, String amount) {
        log("balance-set",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount);
    }
    
    /**
     * Log balance reset
     */
    public void logBalanceReset(String playerName, UUID uuid, String defaultBalance) {
        log("balance-reset",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<default_balance>", defaultBalance);
    }
    
    /**
     * Log Vault withdraw success
     */
    public void logVaultWithdrawSuccess(String playerName, UUID uuid, String amount, String balance) {
        log("vault-withdraw-success",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<balance>", balance);
    }
    
    /**
     * Log Vault withdraw failure
     */
    public void logVaultWithdrawFail(String playerName, UUID uuid, String amount, String errorMessage) {
        log("vault-withdraw-fail",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<error_message>", errorMessage);
    }
    
    /**
     * Log Vault deposit success
     */
    public void logVaultDepositSuccess(String playerName, UUID uuid, String amount, String balance) {
        log("vault-deposit-success",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<balance>", balance);
    }
    
    /**
     * Log Vault deposit failure
     */
    public void logVaultDepositFail(String playerName, UUID uuid, String amount, String errorMessage) {
        log("vault-deposit-fail",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<error_message>", errorMessage);
    }
    
    /**
     * Log payment
     */
    public void logPayment(String senderName, UUID senderUuid, String recipientName, 
                          UUID recipientUuid, String amount) {
        // Both the sender and recipient UUIDs are dereferenced; a template may use any subset of
        // these placeholders.
        log("payment",
            "<sender>", senderName,
            "<sender_uuid>", senderUuid.toString(),
            "<recipient>", recipientName,
            "<recipient_uuid>", recipientUuid.toString(),
            "<amount>", amount);
    }
    
    /**
     * Log payment with tax
     */
    public void logPaymentWithTax(String senderName, UUID senderUuid, String recipientName,
                                  UUID recipientUuid, String amount, String tax, String taxRate) {
        // Uses the same placeholders as payment plus <tax> and <tax_rate>, under its own
        // payment-tax key, so it can be enabled and worded separately.
        log("payment-tax",
            "<sender>", senderName,
            "<sender_uuid>", senderUuid.toString(),
            "<recipient>", recipientName,
            "<recipient_uuid>", recipientUuid.toString(),
            "<amount>", amount,
            "<tax>", tax,
            "<tax_rate>", taxRate);
    }
    
    /**
     * Log banknote creation
     */
    public void logBanknoteCreate(String playerName, UUID uuid, String amount) {
        log("banknote-create",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount);
    }
    
    /**
     * Log banknote redemption
     */
    public void logBanknoteRedeem(String playerName, UUID uuid, String amount) {
        log("banknote-redeem",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount);
    }
    
    /**
     * Log bank deposit
     */
    public void logBankDeposit(String playerName, UUID uuid, String amount, String bankBalance) {
        log("bank-deposit",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<bank_balance>", bankBalance);
    }
    
    /**
     * Log bank withdrawal
     */
    public void logBankWithdraw(String playerName, UUID uuid, String amount, String bankBalance) {
        log("bank-withdraw",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<bank_balance>", bankBalance);
    }
    
    /**
     * Log bank interest
     */
    public void logInterest(String playerName, UUID uuid, String interest, String bankBalance) {
        log("interest",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<interest>", interest,
            "<bank_balance>", bankBalance);
    }
    
    /**
     * Log death penalty
     */
    public void logDeathPenalty(String playerName, UUID uuid, String amount, String percentage) {
        // Amount and percentage arrive as preformatted strings and are inserted verbatim.
        log("death-penalty",
            "<player>", playerName,
            "<uuid>", uuid.toString(),
            "<amount>", amount,
            "<percentage>", percentage);
    }
    
}
