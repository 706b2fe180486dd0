/*
 * Stores player accounts and their pending offline payments in SQL, either MySQL or a SQLite file,
 * through a HikariCP connection pool. init must run first: it derives the two prefixed table
 * names, builds the pool from configuration and creates or migrates the tables, and every other
 * method borrows a connection from that pool. loadAllAccounts reads every account row into a map
 * and then attaches offline payments to accounts already in it. The save and delete methods each
 * run inside one transaction, and each save rewrites a player's offline payment rows from scratch.
 */
package de.jalvinix.economy.storage;

import de.jalvinix.economy.HorizonsEconomy;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import de.jalvinix.economy.models.PlayerAccount;
import de.jalvinix.economy.models.PlayerAccountSnapshot;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class SqlStorageProvider implements StorageProvider {
    private final HorizonsEconomy plugin;
    /**
     * Chooses the JDBC URL, driver, column types, upsert syntax and index statement; false means
     * SQLite.
     */
    private final boolean isMysql;
    /**
     * Null until init builds the pool; shutdown checks for null, so it can run even if init never
     * got that far.
     */
    private HikariDataSource dataSource;
    
    /**
     * Set in init as prefix plus a fixed suffix; for example prefix "he_" gives "he_accounts" and
     * "he_offline_payments".
     */
    private String tableAccounts;
    private String tableOfflinePayments;

    public SqlStorageProvider(HorizonsEconomy plugin, boolean isMysql) {
        this.plugin = plugin;
        this.isMysql = isMysql;
    }

    @Override
    public void init() {
        // Table names are concatenated into each SQL string rather than bound as parameters,
        // because JDBC placeholders can only stand for values, not identifiers.
        String prefix = plugin.getConfigManager().getDatabaseTablePrefix();
        tableAccounts = prefix + "accounts";
        tableOfflinePayments = prefix + "offline_payments";

        HikariConfig config = new HikariConfig();
        
        if (isMysql) {
            String host = plugin.getConfigManager().getDatabaseHost();
            int port = plugin.getConfigManager().getDatabasePort();
            String database = plugin.getConfigManager().getDatabaseName();
            String username = plugin.getConfigManager().getDatabaseUsername();
            String password = plugin.getConfigManager().getDatabasePassword();
            int poolSize = plugin.getConfigManager().getDatabasePoolSize();

            config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database + 
                    "?allowPublicKeyRetrieval=true&characterEncoding=utf8");
            config.setUsername(username);
            config.setPassword(password);
            // The configured pool size applies only to MySQL; SQLite is fixed below.
            config.setMaximumPoolSize(poolSize);
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        } else {
            // SQLite
            String fileName = plugin.getConfigManager().getSqlitePath();
            // The file is resolved against the plugin's data folder, and its absolute path goes
            // into the URL so the location does not depend on the process working directory.
            File dbFile = new File(plugin.getDataFolder(), fileName);
            config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            // SQLite gets a single pooled connection, so operations on it run one at a time;
            // further callers wait for that connection, up to the connection timeout set below.
            config.setMaximumPoolSize(1);
            config.setDriverClassName("org.sqlite.JDBC");
        }

        config.setPoolName("HorizonsEconomy-Pool");
        // Values are milliseconds: wait up to 30 seconds for a connection, retire idle connections
        // after 10 minutes and replace every connection after 30 minutes.
        config.setConnectionTimeout(30000);
        config.setIdleTimeout(600000);
        config.setMaxLifetime(1800000);
        // These properties are passed to the JDBC driver to cache up to 250 prepared statements of
        // at most 2048 characters each.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        try {
            dataSource = new HikariDataSource(config);
            createTables();
            plugin.getLogger().info("SQL storage initialized (" + getName() + ").");
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQL storage!", e);
            throw new RuntimeException("Failed to initialize database", e);
        }
    }

    private void createTables() {
        // Balances are read back with getString and parsed into BigDecimal. SQLite therefore keeps
        // them as TEXT with exact digits, while MySQL uses DECIMAL(20,8), which allows 12 digits
        // before the point and 8 after.
        String autoIncrement = isMysql ? "AUTO_INCREMENT" : "AUTOINCREMENT";
        String textType = isMysql ? "VARCHAR(255)" : "TEXT";
        String balanceType = isMysql ? "DECIMAL(20,8)" : "TEXT";

        try (Connection conn = dataSource.getConnection()) {
            // Create accounts table
            try (Statement stmt = conn.createStatement()) {
                // New rows default to zero balances, and accepting_payments defaults to 1, which
                // means true.
                stmt.execute("CREATE TABLE IF NOT EXISTS " + tableAccounts + " (" +
                        "uuid " + textType + " PRIMARY KEY, " +
                        "balance " + balanceType + " NOT NULL DEFAULT '0', " +
                        "bank_balance " + balanceType + " NOT NULL DEFAULT '0', " +
                        "accepting_payments BOOLEAN NOT NULL DEFAULT 1" +
                        ")");
            }
            
            // Migration: Add bank_balance column if it doesn't exist
            try (Statement stmt = conn.createStatement()) {
                // This runs on every start. When the column already exists, as it always does
                // right after the CREATE above, the statement throws and the error is ignored;
                // older tables without the column gain it with default '0'.
                stmt.execute("ALTER TABLE " + tableAccounts + " ADD COLUMN bank_balance " + balanceType + " NOT NULL DEFAULT '0'");
                plugin.getLogger().info("Added bank_balance column to " + tableAccounts + " table.");
            } catch (SQLException ignored) {
                // Column already exists, which is fine
            }

            // Create offline payments table
            try (Statement stmt = conn.createStatement()) {
                // A player can have several rows here, one per pending payment, each with its own
                // generated id.
                stmt.execute("CREATE TABLE IF NOT EXISTS " + tableOfflinePayments + " (" +
                        "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                        "recipient_uuid " + textType + " NOT NULL, " +
                        "sender_name " + textType + " NOT NULL, " +
                        "amount " + balanceType + " NOT NULL" +
                        ")");
            }

            // Create index for faster lookups
            try (Statement stmt = conn.createStatement()) {
                // The MySQL branch has no IF NOT EXISTS, so a second start hits an
                // already-existing index and that error is ignored; SQLite's form is idempotent.
                if (isMysql) {
                    try {
                        stmt.execute("CREATE INDEX idx_offline_recipient ON " + tableOfflinePayments + " (recipient_uuid)");
                    } catch (SQLException ignored) {
                        // Index already exists
                    }
                } else {
                    stmt.execute("CREATE INDEX IF NOT EXISTS idx_offline_recipient ON " + tableOfflinePayments + " (recipient_uuid)");
                }
            }

        } catch (SQLException e) {
            // The error is only logged, so init still reports success and the pool stays open.
            plugin.getLogger().log(Level.SEVERE, "Failed to create database tables!", e);
        }
    }

    @Override
    public void shutdown() {
        // The check means shutdown can run before init or a second time without closing anything
        // twice.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("SQL connection pool closed.");
        }
    }

    @Override
    public Map<UUID, PlayerAccount> loadAllAccounts() {
        Map<UUID, PlayerAccount> accounts = new HashMap<>();

        try (Connection conn = dataSource.getConnection()) {
            // Load accounts
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT uuid, balance, bank_balance, accepting_payments FROM " + tableAccounts)) {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    // Each row has its own try, so a malformed uuid or a non-numeric or null
                    // balance skips only that row and logs a warning.
                    try {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        BigDecimal balance = new BigDecimal(rs.getString("balance"));
                        String bankBalStr = rs.getString("bank_balance");
                        // A null or empty bank_balance loads as zero rather than failing the row.
                        BigDecimal bankBalance = (bankBalStr != null && !bankBalStr.isEmpty()) 
                                ? new BigDecimal(bankBalStr) 
                                : BigDecimal.ZERO;
                        // The column holds 1 or 0 on SQLite; getBoolean maps these to true and
                        // false.
                        boolean acceptingPayments = rs.getBoolean("accepting_payments");

                        PlayerAccount account = new PlayerAccount(balance, acceptingPayments, bankBalance);
                        accounts.put(uuid, account);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to load account from database: " + e.getMessage());
                    }
                }
            }

            // Load offline payments and add to accounts
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT recipient_uuid, sender_name, amount FROM " + tableOfflinePayments)) {
                // Payments are read only after all accounts are in the map, so each payment can
                // find its recipient.
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    try {
                        UUID recipientUuid = UUID.fromString(rs.getString("recipient_uuid"));
                        String senderName = rs.getString("sender_name");
                        BigDecimal amount = new BigDecimal(rs.getString("amount"));

                        PlayerAccount account = accounts.get(recipientUuid);
                        // A payment is left out of the result when its recipient's account row was
                        // missing or skipped. Its row stays in the table until a save or delete
                        // for that uuid clears it.
                        if (account != null) {
                            account.addOfflinePayment(senderName, amount);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to load offline payment: " + e.getMessage());
                    }
                }
            }

        } catch (SQLException e) {
            // A connection or query error is thrown, not answered with a partial map, so no player
            // gets a fresh account that would later be saved over the stored one.
            plugin.getLogger().log(Level.SEVERE, "Failed to load accounts from database!", e);
            throw new RuntimeException("Failed to load accounts from database", e);
        }

        return accounts;
    }

    @Override
    public void saveAccount(UUID uuid, PlayerAccount account) {
        // The account row and its payments are written from this one snapshot, not from the live
        // account.
        PlayerAccountSnapshot snapshot = account.createSnapshot();
        try (Connection conn = dataSource.getConnection()) {
            // Manual commit ties the upsert, the payment delete and the re-insert together, so a
            // failure part way leaves the stored rows as they were.
            conn.setAutoCommit(false);

            try {
                // Upsert account
                String upsertSql;
                if (isMysql) {
                    upsertSql = "INSERT INTO " + tableAccounts + " (uuid, balance, bank_balance, accepting_payments) " +
                            "VALUES (?, ?, ?, ?) " +
                            "ON DUPLICATE KEY UPDATE balance = VALUES(balance), bank_balance = VALUES(bank_balance), accepting_payments = VALUES(accepting_payments)";
                } else {
                    // INSERT OR REPLACE removes a row with the same uuid and inserts a new one.
                    // All four columns are supplied, so no column falls back to its default.
                    upsertSql = "INSERT OR REPLACE INTO " + tableAccounts + " (uuid, balance, bank_balance, accepting_payments) " +
                            "VALUES (?, ?, ?, ?)";
                }

                try (PreparedStatement stmt = conn.prepareStatement(upsertSql)) {
                    stmt.setString(1, uuid.toString());
                    // toPlainString never uses exponent notation; for example, 1E+3 is written as
                    // "1000", which the loader parses back unchanged.
                    stmt.setString(2, snapshot.getBalance().toPlainString());
                    stmt.setString(3, snapshot.getBankBalance().toPlainString());
                    stmt.setBoolean(4, snapshot.isAcceptingPayments());
                    stmt.executeUpdate();
                }

                // Delete old offline payments for this user
                try (PreparedStatement stmt = conn.prepareStatement(
                        "DELETE FROM " + tableOfflinePayments + " WHERE recipient_uuid = ?")) {
                    // Payments are replaced wholesale: every stored row for the player is deleted,
                    // then the snapshot's current list is inserted, so an empty list leaves none.
                    stmt.setString(1, uuid.toString());
                    stmt.executeUpdate();
                }

                // Insert new offline payments
                if (!snapshot.getOfflinePayments().isEmpty()) {
                    try (PreparedStatement stmt = conn.prepareStatement(
                            "INSERT INTO " + tableOfflinePayments + " (recipient_uuid, sender_name, amount) VALUES (?, ?, ?)")) {
                        for (PlayerAccount.OfflinePayment payment : snapshot.getOfflinePayments()) {
                            stmt.setString(1, uuid.toString());
                            stmt.setString(2, payment.getSenderName());
                            stmt.setString(3, payment.getAmount().toPlainString());
                            stmt.addBatch();
                        }
                        // All of the player's payments go to the database in one batch.
                        stmt.executeBatch();
                    }
                }

                conn.commit();
            } catch (SQLException e) {
                // The rollback undoes any partial writes, and the rethrow sends the error to the
                // outer catch for logging.
                conn.rollback();
                throw e;
            } finally {
                // The connection returns to the pool when it closes. Restoring auto-commit stops
                // the next borrower from inheriting manual-commit mode.
                conn.setAutoCommit(true);
            }

        } catch (SQLException e) {
            // Failures are only logged; the caller gets no exception and the in-memory account is
            // unchanged.
            plugin.getLogger().log(Level.WARNING, "Failed to save account: " + uuid, e);
        }
    }

    @Override
    public void saveAccounts(Map<UUID, PlayerAccount> accounts) {
        // An empty map returns before borrowing a connection.
        if (accounts.isEmpty()) {
            return;
        }

        // Every snapshot is taken before any SQL runs, and all writes below read only from these
        // snapshots.
        Map<UUID, PlayerAccountSnapshot> snapshots = new HashMap<>();
        for (Map.Entry<UUID, PlayerAccount> entry : accounts.entrySet()) {
            snapshots.put(entry.getKey(), entry.getValue().createSnapshot());
        }

        try (Connection conn = dataSource.getConnection()) {
            // One transaction covers every account, so the whole batch is saved or none of it is.
            conn.setAutoCommit(false);

            try {
                // Batch upsert accounts
                String upsertSql;
                if (isMysql) {
                    upsertSql = "INSERT INTO " + tableAccounts + " (uuid, balance, bank_balance, accepting_payments) " +
                            "VALUES (?, ?, ?, ?) " +
                            "ON DUPLICATE KEY UPDATE balance = VALUES(balance), bank_balance = VALUES(bank_balance), accepting_payments = VALUES(accepting_payments)";
                } else {
                    upsertSql = "INSERT OR REPLACE INTO " + tableAccounts + " (uuid, balance, bank_balance, accepting_payments) " +
                            "VALUES (?, ?, ?, ?)";
                }

                // All account upserts go in a single batch, one entry per map entry.
                try (PreparedStatement stmt = conn.prepareStatement(upsertSql)) {
                    for (Map.Entry<UUID, PlayerAccountSnapshot> entry : snapshots.entrySet()) {
                        stmt.setString(1, entry.getKey().toString());
                        stmt.setString(2, entry.getValue().getBalance().toPlainString());
                        stmt.setString(3, entry.getValue().getBankBalance().toPlainString());
                        stmt.setBoolean(4, entry.getValue().isAcceptingPayments());
                        stmt.addBatch();
                    }
                    stmt.executeBatch();
                }

                // Handle offline payments
                for (Map.Entry<UUID, PlayerAccountSnapshot> entry : snapshots.entrySet()) {
                    UUID uuid = entry.getKey();
                    PlayerAccountSnapshot snapshot = entry.getValue();

                    // Delete old offline payments
                    try (PreparedStatement stmt = conn.prepareStatement(
                            "DELETE FROM " + tableOfflinePayments + " WHERE recipient_uuid = ?")) {
                        stmt.setString(1, uuid.toString());
                        stmt.executeUpdate();
                    }

                    // Insert new offline payments
                    if (!snapshot.getOfflinePayments().isEmpty()) {
                        try (PreparedStatement stmt = conn.prepareStatement(
                                "INSERT INTO " + tableOfflinePayments + " (recipient_uuid, sender_name, amount) VALUES (?, ?, ?)")) {
                            for (PlayerAccount.OfflinePayment payment : snapshot.getOfflinePayments()) {
                                stmt.setString(1, uuid.toString());
                                stmt.setString(2, payment.getSenderName());
                                stmt.setString(3, payment.getAmount().toPlainString());
                                stmt.addBatch();
                            }
                            stmt.executeBatch();
                        }
                    }
                }

                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }

        } catch (SQLException e) {
            // Any error rolls back the entire batch, including accounts written before it, and the
            // error is logged without being thrown.
            plugin.getLogger().log(Level.SEVERE, "Failed to batch-save accounts!", e);
        }
    }

    @Override
    public void deleteAccount(UUID uuid) {
        try (Connection conn = dataSource.getConnection()) {
            // The payments and the account row are removed in one transaction, payments first, so
            // either both deletions stick or neither does.
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement stmt = conn.prepareStatement(
                        "DELETE FROM " + tableOfflinePayments + " WHERE recipient_uuid = ?")) {
                    stmt.setString(1, uuid.toString());
                    stmt.executeUpdate();
                }

                try (PreparedStatement stmt = conn.prepareStatement(
                        "DELETE FROM " + tableAccounts + " WHERE uuid = ?")) {
                    stmt.setString(1, uuid.toString());
                    stmt.executeUpdate();
                }

                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }

        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to delete account: " + uuid, e);
        }
    }

    @Override
    public String getName() {
        // This is the name used in the init log message.
        return isMysql ? "MySQL" : "SQLite";
    }

    /**
     * Gets the HikariDataSource.
     *
     * @return The data source, or null if not initialized
     */
    public HikariDataSource getDataSource() {
        // Callers share this pool with the provider. Closing it elsewhere makes every later call
        // here fail to get a connection.
        return dataSource;
    }
}
