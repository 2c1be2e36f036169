// Stand-in for the Bukkit server API (org.bukkit.configuration): only what WorldSlim and the stand-in server call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Ordered key/value section; nested mappings are child sections, paths use '.'. No defaults. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();

    public MemorySection() {
    }

    /** The section that holds the last key of the path, or null if a part is missing and create is false. */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            if (!(s.values.get(key) instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                s.values.put(key, new MemorySection());
            }
            s = (MemorySection) s.values.get(key);
            path = path.substring(dot + 1);
        }
        return s;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map || value instanceof ConfigurationSection)) {
            return value;
        }
        MemorySection c = new MemorySection();
        if (value instanceof ConfigurationSection s) {
            for (String k : s.getKeys(false)) {
                c.values.put(k, copy(s.get(k)));
                c.setComments(k, s.getComments(k));
                c.setInlineComments(k, s.getInlineComments(k));
            }
        } else {
            ((Map<?, ?>) value).forEach((k, v) -> c.values.put(String.valueOf(k), copy(v)));
        }
        return c;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection m) {
                m.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        MemorySection s = holder(path, false);
        return s != null && s.values.containsKey(last(path));
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        // The flag is ignored because this stub keeps no defaults; Bukkit's contains(path) also
        // counts a default value.
        return contains(path);
    }

    @Override
    public Object get(String path) {
        MemorySection s = holder(path, false);
        return s == null ? null : s.values.get(last(path));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = holder(path, value != null);
        if (s == null) {
            return;
        }
        String key = last(path);
        if (value == null) {
            s.values.remove(key);
            s.comments.remove(key);
            s.inlineComments.remove(key);
        } else {
            // Maps and sections are stored as fresh child sections; Bukkit's set stores the given
            // object itself, so a map set there stays a map.
            s.values.put(key, copy(value));
        }
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // Only strings, numbers and booleans give text here; Bukkit returns toString of any
        // non-null value.
        return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) {
                    // Every non-null element is kept; Bukkit's getStringList keeps only strings
                    // and primitive wrappers.
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    private List<String> lines(boolean inline, String path) {
        MemorySection s = holder(path, false);
        List<String> l = s == null ? null : (inline ? s.inlineComments : s.comments).get(last(path));
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    private void setLines(boolean inline, String path, List<String> lines) {
        MemorySection s = holder(path, false);
        if (s != null) {
            Map<String, List<String>> m = inline ? s.inlineComments : s.comments;
            if (lines == null || lines.isEmpty()) {
                m.remove(last(path));
            } else {
                m.put(last(path), new ArrayList<>(lines));
            }
        }
    }

    @Override
    public List<String> getComments(String path) {
        return lines(false, path);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return lines(true, path);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setLines(false, path, lines);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setLines(true, path, lines);
    }
}
