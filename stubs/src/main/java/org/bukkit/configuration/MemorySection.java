// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths ("a.b.c"); nested maps are sections. Reads without a
 * default of their own fall back to the root's defaults.
 */
public class MemorySection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    private MemorySection defaults;

    protected MemorySection() {
        root = this;
        path = "";
    }

    private MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Used for reads that give no default of their own (root only). */
    public void setDefaults(MemorySection defaults) { root.defaults = defaults; }
    protected MemorySection getDefaults() { return root.defaults; }

    public void addDefault(String p, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(full(p), value);
    }

    /** Keys relative to this section; deep adds the keys inside sections as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    /** Set here or in the defaults. */
    public boolean contains(String p) { return get(p) != null; }
    /** Set here. */
    public boolean isSet(String p) { return get(p, null) != null; }
    public boolean isConfigurationSection(String p) { return get(p) instanceof MemorySection; }

    public Object get(String p) { return get(p, dflt(p)); }

    private Object get(String p, Object def) {
        MemorySection s = this;
        for (int i; (i = p.indexOf('.')) >= 0; p = p.substring(i + 1)) {
            if (!(s.map.get(p.substring(0, i)) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(p);
        return v == null ? def : v;
    }

    /** null removes; maps and sections become sections. */
    public void set(String p, Object value) {
        MemorySection s = this;
        for (int i; (i = p.indexOf('.')) >= 0; p = p.substring(i + 1)) {
            String k = p.substring(0, i);
            if (!(s.map.get(k) instanceof MemorySection)) {
                if (value == null) return;
                s.map.put(k, new MemorySection(root, s.full(k)));
            }
            s = (MemorySection) s.map.get(k);
        }
        if (value instanceof MemorySection m) value = m.toMap();
        if (value == null) {
            s.map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection sub = new MemorySection(root, s.full(p));
            m.forEach((k, v) -> sub.set(String.valueOf(k), v));
            s.map.put(p, sub);
        } else {
            s.map.put(p, value);
        }
    }

    /** The text of any value (numbers too); def when unset or a section. */
    public String getString(String p) { return getString(p, str(dflt(p), null)); }
    public String getString(String p, String def) { return str(get(p, def), def); }
    public int getInt(String p, int def) { return get(p, null) instanceof Number n ? n.intValue() : def; }
    public long getLong(String p, long def) { return get(p, null) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String p, double def) { return get(p, null) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String p, boolean def) { return get(p, null) instanceof Boolean b ? b : def; }

    /** The list's strings and numbers as text; empty when unset. */
    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        if (get(p) instanceof List<?> l) {
            for (Object o : l) if (o != null && !(o instanceof Map || o instanceof List)) r.add(o.toString());
        }
        return r;
    }

    /** The values as plain nested maps. */
    protected Map<String, Object> toMap() {
        Map<String, Object> r = new LinkedHashMap<>();
        map.forEach((k, v) -> r.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return r;
    }

    protected void clear() { map.clear(); }

    private Object dflt(String p) { return root.defaults == null ? null : root.defaults.get(full(p), null); }
    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }
    private static String str(Object v, String def) { return v == null || v instanceof MemorySection ? def : v.toString(); }
}
