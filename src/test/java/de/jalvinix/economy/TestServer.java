package de.jalvinix.economy;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Runs the stand-in server in a temporary folder with the plug-in from the test classpath, the way
 * the start command runs it from its jar.
 */
public final class TestServer implements AutoCloseable {

    private final File dir;
    private final String[] leftOut;
    private StandInServer server;

    private TestServer(File dir, String[] leftOut) {
        this.dir = dir;
        this.leftOut = leftOut;
    }

    /** Starts with config.yml changed by key/value pairs, e.g. ("bank.enabled", true). */
    public static TestServer start(Object... settings) {
        return startWithout(new String[0], settings);
    }

    /** Starts with the named built-in plug-ins (Vault, PlaceholderAPI) left out. */
    public static TestServer startWithout(String[] leftOut, Object... settings) {
        try {
            TestServer ts = new TestServer(Files.createTempDirectory("heco").toFile(), leftOut);
            ts.configure(settings);
            ts.boot();
            return ts;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the bundled config.yml with the given changes into the plug-in's data folder. */
    public void configure(Object... settings) throws IOException {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        file.getParentFile().mkdirs();
        config.save(file);
    }

    private void boot() {
        server = new StandInServer(dir, leftOut);
        server.loadPluginFromClasspath();
        server.enablePlugins();
    }

    /** Stops the server and starts a new one on the same folder. */
    public void restart() {
        server.stop();
        boot();
    }

    public HorizonsEconomy plugin() {
        return (HorizonsEconomy) Bukkit.getPluginManager().getPlugin("HorizonsEconomy");
    }

    public File dataFolder() {
        return new File(dir, "plugins/HorizonsEconomy");
    }

    /** Runs console lines and returns what they printed. */
    public List<String> run(String... lines) {
        int before = server.output().size();
        for (String line : lines) {
            server.run(line);
        }
        List<String> out = server.output();
        return out.subList(before, out.size());
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    /** Ticks until the condition holds, giving work on other threads real time to finish. */
    public void tickUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            server.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public BigDecimal balance(String name) {
        return plugin().getAccountManager().getAccount(Bukkit.getOfflinePlayer(name).getUniqueId()).getBalance();
    }

    public BigDecimal bankBalance(String name) {
        return plugin().getAccountManager().getAccount(Bukkit.getOfflinePlayer(name).getUniqueId()).getBankBalance();
    }

    @Override
    public void close() throws IOException {
        server.stop();
        try (var paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
