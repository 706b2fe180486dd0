// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, main, version, depend, softdepend, commands and permissions. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) {
        this(new Yaml(new SafeConstructor(new LoaderOptions())).<Map<String, Object>>load(in));
    }

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    public String getMain() { return String.valueOf(yml.get("main")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    /** Command name to its keys (usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() { return map("commands"); }

    /** Permission node to its keys (default: true, false, op or not op). */
    public Map<String, Map<String, Object>> getPermissions() { return map("permissions"); }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = yml.get(key);
        return v instanceof List<?> l ? (List<String>) l : List.of();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> map(String key) {
        Map<String, Map<String, Object>> r = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map<?, ?> m) {
            m.forEach((k, v) -> r.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        return r;
    }
}
