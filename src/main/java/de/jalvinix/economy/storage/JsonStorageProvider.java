/*
 * Persists each player account as its own pretty-printed JSON file, named by UUID, in a
 * "player-accounts" folder inside the plugin data folder. init creates that folder.
 * loadAllAccounts rebuilds the account map from the files, logging and skipping any file whose
 * name or contents cannot be parsed. saveAccount first takes a snapshot of the account, then
 * writes it to a ".json.tmp" file and moves that file over the real one. Amounts are written as
 * plain decimal strings and read back with BigDecimal's string constructor.
 */
package de.jalvinix.economy.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import de.jalvinix.economy.HorizonsEconomy;
import de.jalvinix.economy.models.PlayerAccount;
import de.jalvinix.economy.models.PlayerAccountSnapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * JSON-basierter Speicher-Provider.
 * Speichert Konten als JSON-Dateien im Unterordner player-accounts/.
 * Schreibvorgänge erfolgen über eine temporäre Datei, die anschließend umbenannt wird.
 */
public class JsonStorageProvider implements StorageProvider {

    private final HorizonsEconomy plugin;
    private final File accountsFolder;
    private final Gson gson;

    public JsonStorageProvider(HorizonsEconomy plugin) {
        this.plugin = plugin;
        this.accountsFolder = new File(plugin.getDataFolder(), "player-accounts");
        // The BigDecimal adapters write plain digit strings, so 1E+3 becomes "1000", and rebuild
        // values from strings, which keeps every digit.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(BigDecimal.class, (JsonSerializer<BigDecimal>) (src, type, ctx) -> new JsonPrimitive(src.toPlainString()))
                .registerTypeAdapter(BigDecimal.class, (JsonDeserializer<BigDecimal>) (json, type, ctx) -> new BigDecimal(json.getAsString()))
                .setPrettyPrinting()
                .create();
    }

    @Override
    public void init() {
        if (!accountsFolder.exists()) {
            // mkdirs also creates any missing parent folders, including the plugin data folder.
            accountsFolder.mkdirs();
        }
    }

    @Override
    public void shutdown() {
        // JSON-Storage hat keine offenen Ressourcen
    }

    @Override
    public Map<UUID, PlayerAccount> loadAllAccounts() {
        Map<UUID, PlayerAccount> accounts = new HashMap<>();
        // Leftover ".json.tmp" files from an interrupted save do not end in ".json", so this
        // filter skips them. A null result means the folder is missing or unreadable, and that is
        // thrown rather than answered with an empty map that later saves would write over.
        File[] files = accountsFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IllegalStateException("Cannot read " + accountsFolder);
        }

        for (File file : files) {
            try {
                // For "<uuid>.json" this leaves the bare UUID text. UUID.fromString throws
                // IllegalArgumentException for any other name, and the catch below logs and skips
                // that file.
                String fileName = file.getName().replace(".json", "");
                UUID uuid = UUID.fromString(fileName);
                PlayerAccount account = loadAccountFromFile(file);
                // A null result means loadAccountFromFile has already logged a failure, so the
                // account is simply left out of the map.
                if (account != null) {
                    accounts.put(uuid, account);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().log(Level.WARNING, "Invalid account file name: " + file.getName(), e);
            }
        }

        return accounts;
    }

    private PlayerAccount loadAccountFromFile(File file) {
        try (Reader reader = new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8)) {
            // A top-level value that is not a JSON object throws here, and the catch-all below
            // handles it.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            // Missing keys fall back to defaults: the configured default balance for balance, zero
            // for bankBalance, and true for acceptingPayments.
            BigDecimal balance = json.has("balance")
                    ? new BigDecimal(json.get("balance").getAsString())
                    : plugin.getConfigManager().getDefaultBalance();

            // The short-circuit makes an absent key count as true, while a stored false stays
            // false.
            boolean acceptingPayments = !json.has("acceptingPayments")
                    || json.get("acceptingPayments").getAsBoolean();

            BigDecimal bankBalance = json.has("bankBalance")
                    ? new BigDecimal(json.get("bankBalance").getAsString())
                    : BigDecimal.ZERO;

            PlayerAccount account = new PlayerAccount(balance, acceptingPayments, bankBalance);

            if (json.has("offlinePayments")) {
                JsonArray paymentsArray = json.getAsJsonArray("offlinePayments");
                for (int i = 0; i < paymentsArray.size(); i++) {
                    JsonObject paymentObj = paymentsArray.get(i).getAsJsonObject();
                    // Each entry needs both "sender" and "amount". If either is missing, get
                    // returns null and the call throws, so the whole file is treated as failed.
                    String senderName = paymentObj.get("sender").getAsString();
                    BigDecimal amount = new BigDecimal(paymentObj.get("amount").getAsString());
                    account.addOfflinePayment(senderName, amount);
                }
            }

            return account;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load account: " + file.getName(), e);
            return null;
        }
    }

    @Override
    public void saveAccount(UUID uuid, PlayerAccount account) {
        // The snapshot is taken under the account's lock, so balance, bank balance, flag and
        // payment list all come from one moment even while other threads change the account.
        PlayerAccountSnapshot snapshot = new PlayerAccountSnapshot(account);
        JsonObject json = new JsonObject();
        // toPlainString prevents exponent notation, and the loader parses the string back with new
        // BigDecimal.
        json.addProperty("balance", snapshot.getBalance().toPlainString());
        json.addProperty("bankBalance", snapshot.getBankBalance().toPlainString());
        json.addProperty("acceptingPayments", snapshot.isAcceptingPayments());

        // An empty payment list leaves the key out, which the loader reads as having no payments.
        if (!snapshot.getOfflinePayments().isEmpty()) {
            JsonArray paymentsArray = new JsonArray();
            for (PlayerAccount.OfflinePayment payment : snapshot.getOfflinePayments()) {
                JsonObject paymentObj = new JsonObject();
                paymentObj.addProperty("sender", payment.getSenderName());
                paymentObj.addProperty("amount", payment.getAmount().toPlainString());
                paymentsArray.add(paymentObj);
            }
            json.add("offlinePayments", paymentsArray);
        }

        File file = new File(accountsFolder, uuid.toString() + ".json");
        // The temp name ends in ".json.tmp", so the loader's ".json" filter never picks it up.
        File tempFile = new File(accountsFolder, uuid.toString() + ".json.tmp");

        // Atomares Schreiben: erst temp-Datei, dann rename
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
            gson.toJson(json, writer);
            writer.flush();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save account: " + uuid, e);
            // If the write fails, the partial temp file is removed and the existing account file
            // stays untouched.
            tempFile.delete();
            return;
        }

        // Atomares Umbenennen
        try {
            // ATOMIC_MOVE makes readers see either the old file or the new one, never a
            // half-written one. Filesystems that cannot do this throw an IOException, and the code
            // then falls back to a plain move.
            Files.move(
                    tempFile.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Fallback: nicht-atomares Verschieben
            try {
                Files.move(
                        tempFile.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                // The error is only logged, not thrown, so the caller cannot tell that the save
                // failed. Deleting the temp file leaves no ".tmp" file behind.
                plugin.getLogger().log(Level.WARNING, "Failed to finalize account save: " + uuid, ex);
                tempFile.delete();
            }
        }
    }

    @Override
    public void saveAccounts(Map<UUID, PlayerAccount> accounts) {
        for (Map.Entry<UUID, PlayerAccount> entry : accounts.entrySet()) {
            // Accounts are saved one at a time, so a failure on one is logged and the rest are
            // still written.
            saveAccount(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void deleteAccount(UUID uuid) {
        File file = new File(accountsFolder, uuid.toString() + ".json");
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public String getName() {
        return "JSON";
    }
}
