/*
 * Wires up the economy plugin and owns its lifecycle. onEnable builds the config, transaction
 * logger and a storage provider chosen from the config, then the account manager on that storage,
 * the other managers and the Vault hook. If Vault setup fails, it disables itself and returns
 * before any commands, listeners or tasks exist. Otherwise it fills a lowercased-name-to-UUID
 * cache, registers command executors and listeners, starts the periodic tasks and starts a
 * background thread that regularly saves dirty accounts. onDisable stops the tasks, lets the save
 * thread finish, runs one full save and only then closes Vault, the logger and storage; reload
 * restarts the tasks with freshly loaded config.
 */
package de.jalvinix.economy;

import de.jalvinix.economy.commands.BalanceCommand;
import de.jalvinix.economy.commands.BalanceTopCommand;
import de.jalvinix.economy.commands.BankCommand;
import de.jalvinix.economy.commands.EconomyAdminCommand;
import de.jalvinix.economy.commands.PayCommand;
import de.jalvinix.economy.commands.PayToggleCommand;
import de.jalvinix.economy.commands.WithdrawCommand;
import de.jalvinix.economy.gui.BankGUI;
import de.jalvinix.economy.hooks.PlaceholderHook;
import de.jalvinix.economy.hooks.VaultHook;
import org.bstats.bukkit.Metrics;
import de.jalvinix.economy.listeners.BanknoteListener;
import de.jalvinix.economy.listeners.DeathListener;
import de.jalvinix.economy.listeners.PlayerListener;
import de.jalvinix.economy.managers.AccountManager;
import de.jalvinix.economy.managers.BalanceTopManager;
import de.jalvinix.economy.managers.BanknoteManager;
import de.jalvinix.economy.managers.ConfigManager;
import de.jalvinix.economy.managers.InterestManager;
import de.jalvinix.economy.storage.JsonStorageProvider;
import de.jalvinix.economy.storage.SqlStorageProvider;
import de.jalvinix.economy.storage.StorageProvider;
import de.jalvinix.economy.utils.CustomItemSupport;
import de.jalvinix.economy.utils.TransactionLogger;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class HorizonsEconomy extends JavaPlugin {

    private ConfigManager configManager;
    private AccountManager accountManager;
    private BalanceTopManager balanceTopManager;
    private BanknoteManager banknoteManager;
    private BankGUI bankGUI;
    private InterestManager interestManager;
    private VaultHook vaultHook;
    private TransactionLogger transactionLogger;
    private PayCommand payCommand;
    private StorageProvider storageProvider;

    /**
     * Keys are lowercased names, so tab-completion prefix matching is case-insensitive. The same
     * instance is handed out by getOfflinePlayerCache, so readers see later puts and the clear
     * done on reload.
     */
    private final ConcurrentHashMap<String, UUID> offlinePlayerCache = new ConcurrentHashMap<>();

    /**
     * Stays null until startSaveExecutor runs, which does not happen when Vault setup fails;
     * reload replaces it with a new executor.
     */
    private ScheduledExecutorService saveExecutor;

    @Override
    public void onEnable() {
        CustomItemSupport.init();

        this.configManager = new ConfigManager(this);

        this.transactionLogger = new TransactionLogger(this);
        // init is called before the provider is handed to AccountManager on the next line.
        this.storageProvider = createStorageProvider();
        this.storageProvider.init();
        this.accountManager = new AccountManager(this, this.storageProvider);
        this.balanceTopManager = new BalanceTopManager(this);
        this.banknoteManager = new BanknoteManager(this);
        this.bankGUI = new BankGUI(this);
        this.interestManager = new InterestManager(this);
        this.vaultHook = new VaultHook(this);

        // Returning here skips command registration, listeners and every task, so an onDisable
        // triggered by disablePlugin finds saveExecutor still null.
        if (!this.vaultHook.setup()) {
            getLogger().severe("Vault not found! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Must come after accountManager is built, because each cached name is also passed to
        // accountManager.setPlayerName.
        cacheOfflinePlayerNames();

        BalanceCommand balanceCmd = new BalanceCommand(this);
        getCommand("balance").setExecutor(balanceCmd);
        getCommand("balance").setTabCompleter(balanceCmd);

        BalanceTopCommand balTopCmd = new BalanceTopCommand(this);
        getCommand("balancetop").setExecutor(balTopCmd);
        getCommand("balancetop").setTabCompleter(balTopCmd);

        this.payCommand = new PayCommand(this);
        getCommand("pay").setExecutor(payCommand);
        getCommand("pay").setTabCompleter(payCommand);

        PayToggleCommand payToggleCmd = new PayToggleCommand(this);
        getCommand("paytoggle").setExecutor(payToggleCmd);

        WithdrawCommand withdrawCmd = new WithdrawCommand(this);
        getCommand("withdraw").setExecutor(withdrawCmd);
        getCommand("withdraw").setTabCompleter(withdrawCmd);

        BankCommand bankCmd = new BankCommand(this);
        getCommand("bank").setExecutor(bankCmd);
        getCommand("bank").setTabCompleter(bankCmd);

        EconomyAdminCommand ecoCmd = new EconomyAdminCommand(this);
        getCommand("economy").setExecutor(ecoCmd);
        getCommand("economy").setTabCompleter(ecoCmd);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new BanknoteListener(this), this);
        getServer().getPluginManager().registerEvents(new DeathListener(this), this);
        // The same BankGUI instance that BankCommand opens is registered here, so it receives
        // events for the inventories it shows.
        getServer().getPluginManager().registerEvents(this.bankGUI, this);

        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
            getLogger().info("PlaceholderAPI hook registered.");
        }

        this.balanceTopManager.startUpdateTask();

        // Interest runs only when both the bank and interest are enabled; reload applies the same
        // rule.
        if (this.configManager.isBankEnabled() && this.configManager.isInterestEnabled()) {
            this.interestManager.startInterestTask();
        }

        startSaveExecutor();

        new Metrics(this, 30482);

        getLogger().info("HorizonsEconomy v" + getDescription().getVersion() + " enabled. Storage: " + this.storageProvider.getName());
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because onDisable can follow an onEnable that stopped
        // partway, for example after the Vault check failed.
        if (this.interestManager != null) {
            this.interestManager.stopInterestTask();
        }

        if (this.balanceTopManager != null) {
            this.balanceTopManager.stopUpdateTask();
        }

        // shutdown stops new runs, and awaitTermination gives an in-flight saveDirtyAccounts up to
        // 30 seconds to finish before the full save below. On timeout or interrupt, shutdownNow is
        // used instead, and the interrupt flag is restored for the caller.
        if (this.saveExecutor != null && !this.saveExecutor.isShutdown()) {
            this.saveExecutor.shutdown();
            try {
                if (!this.saveExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                    this.saveExecutor.shutdownNow();
                    getLogger().warning("Save executor did not terminate in time. Forcing shutdown.");
                }
            } catch (InterruptedException e) {
                this.saveExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // Runs after the periodic saver has stopped, so this final full save is not overlapped by
        // an auto-save.
        if (this.accountManager != null) {
            this.accountManager.saveAllAccounts();
        }

        if (this.vaultHook != null) {
            this.vaultHook.unhook();
        }

        if (this.transactionLogger != null) {
            this.transactionLogger.shutdown();
        }

        // Storage is closed last, after every earlier step that may still write through it.
        if (this.storageProvider != null) {
            this.storageProvider.shutdown();
        }

        getLogger().info("HorizonsEconomy disabled.");
    }

    /**
     * The type is uppercased, so "sqlite" and "SQLite" both select SQLite. MYSQL uses the same SQL
     * class with the flag set to true, and any other value falls back to JSON storage.
     */
    private StorageProvider createStorageProvider() {
        String type = this.configManager.getStorageType().toUpperCase();
        return switch (type) {
            case "SQLITE" -> new SqlStorageProvider(this, false);
            case "MYSQL" -> new SqlStorageProvider(this, true);
            default -> new JsonStorageProvider(this);
        };
    }

    private void startSaveExecutor() {
        int saveInterval = this.configManager.getAutoSaveSeconds();
        // Zero or negative config values become 5; for example, 0 gives a first save after 5
        // seconds and another every 5 seconds after that.
        if (saveInterval <= 0) saveInterval = 5;

        this.saveExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HorizonsEconomy-SaveThread");
            // A daemon thread does not keep the JVM alive on its own, and the name makes it easy
            // to spot in thread dumps.
            t.setDaemon(true);
            return t;
        });

        this.saveExecutor.scheduleAtFixedRate(() -> {
            // A scheduled fixed-rate task that throws gets no further runs, so catching here keeps
            // auto-save going after a single failure.
            try {
                this.accountManager.saveDirtyAccounts();
            } catch (Exception e) {
                getLogger().warning("Error during auto-save: " + e.getMessage());
            }
        }, saveInterval, saveInterval, TimeUnit.SECONDS);
    }

    /**
     * Rebuilds from scratch, so the map holds only names Bukkit knows now. Players with no name
     * are skipped, and if two names differ only in case, the one iterated last keeps the key.
     */
    private void cacheOfflinePlayerNames() {
        this.offlinePlayerCache.clear();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            String name = player.getName();
            if (name != null) {
                this.offlinePlayerCache.put(name.toLowerCase(), player.getUniqueId());
                this.accountManager.setPlayerName(player.getUniqueId(), name);
            }
        }
        getLogger().info("Cached " + this.offlinePlayerCache.size() + " offline player names.");
    }

    /**
     * A null name is ignored. A name already present, in any case, is remapped to the new UUID.
     */
    public void cachePlayerName(String name, UUID uuid) {
        if (name != null) {
            this.offlinePlayerCache.put(name.toLowerCase(), uuid);
            this.accountManager.setPlayerName(uuid, name);
        }
    }

    /**
     * Returns the live map, not a copy; callers iterate it while reload may be clearing and
     * refilling it.
     */
    public ConcurrentHashMap<String, UUID> getOfflinePlayerCache() {
        return this.offlinePlayerCache;
    }

    public void reload() {
        // Config is loaded first so that every task restarted below reads the new values.
        this.configManager.loadAll();
        this.balanceTopManager.stopUpdateTask();
        this.balanceTopManager.startUpdateTask();

        if (this.interestManager != null) {
            this.interestManager.stopInterestTask();
            if (this.configManager.isBankEnabled() && this.configManager.isInterestEnabled()) {
                this.interestManager.startInterestTask();
            }
        }

        // shutdown lets a save that is already running finish but cancels the old schedule; the
        // new executor picks up the reloaded auto-save interval.
        if (this.saveExecutor != null && !this.saveExecutor.isShutdown()) {
            this.saveExecutor.shutdown();
        }
        startSaveExecutor();

        cacheOfflinePlayerNames();

        // The old logger is shut down before a new one is built, so getTransactionLogger returns
        // the new instance from here on.
        if (this.transactionLogger != null) {
            this.transactionLogger.shutdown();
        }
        this.transactionLogger = new TransactionLogger(this);
    }

    /**
     * Each getter returns null before onEnable assigns the field; payCommand also stays null when
     * the Vault check fails.
     */
    public ConfigManager getConfigManager() { return this.configManager; }
    public AccountManager getAccountManager() { return this.accountManager; }
    public BalanceTopManager getBalanceTopManager() { return this.balanceTopManager; }
    public BanknoteManager getBanknoteManager() { return this.banknoteManager; }
    public BankGUI getBankGUI() { return this.bankGUI; }
    public InterestManager getInterestManager() { return this.interestManager; }
    public PayCommand getPayCommand() { return this.payCommand; }
    public VaultHook getVaultHook() { return this.vaultHook; }
    public TransactionLogger getTransactionLogger() { return this.transactionLogger; }
    public StorageProvider getStorageProvider() { return this.storageProvider; }
}
