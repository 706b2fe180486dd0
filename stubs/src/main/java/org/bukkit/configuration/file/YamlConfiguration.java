// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A configuration read from and written as YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        MemorySection d = getDefaults();
        if (options().copyDefaults() && d != null) {
            for (String k : d.getKeys(true)) {
                if (!d.isConfigurationSection(k) && !isSet(k)) set(k, d.get(k));
            }
        }
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setSplitLines(false);
        Map<String, Object> values = toMap();
        String body = values.isEmpty() ? "" : new Yaml(o).dump(values);
        String h = options().header();
        return h == null ? body : h.lines().map(l -> "# " + l + "\n").collect(Collectors.joining()) + "\n" + body;
    }

    /** Replaces the contents; the top level must be a map. */
    @Override
    public void loadFromString(String contents) {
        Object top = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // This stub throws IllegalArgumentException, whereas Bukkit throws the checked
        // InvalidConfigurationException.
        if (top != null && !(top instanceof Map)) throw new IllegalArgumentException("Top level is not a map");
        clear();
        if (top != null) ((Map<?, ?>) top).forEach((k, v) -> set(String.valueOf(k), v));
    }

    /** Empty when the file is missing; a file that cannot be read is logged and yields empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            fail("Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) {
            c.loadFromString(r.lines().collect(Collectors.joining("\n")));
        } catch (IOException | RuntimeException e) {
            fail("Cannot load configuration from stream", e);
        }
        return c;
    }

    private static void fail(String what, Exception e) {
        // Logs only while a server is set, whereas Bukkit's YamlConfiguration calls
        // Bukkit.getLogger() regardless.
        if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, what, e);
    }
}
