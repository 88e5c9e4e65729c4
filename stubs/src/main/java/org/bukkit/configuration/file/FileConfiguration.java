// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a YAML file read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    /** Reads a YAML file; keys that YAML reads as numbers (such as {@code 7:}) are kept as their text. */
    public static FileConfiguration load(File file) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object root = new Yaml().load(reader);
                if (root instanceof Map<?, ?> map) {
                    values = textKeys(map);
                }
            } catch (IOException e) {
                // Bukkit's YamlConfiguration.loadConfiguration logs a read failure and returns an
                // empty configuration; this stub throws instead, and malformed YAML lets
                // snakeyaml's exception through.
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return new FileConfiguration(values);
    }

    private static Map<String, Object> textKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> inner ? textKeys(inner) : value));
        return result;
    }

    /** The keys of this section itself: MelroLio only asks for {@code getKeys(false)}. */
    @Override
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    @Override
    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(key);
        }
        return value;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every item goes through String.valueOf, nulls, maps and lists included, whereas
            // Bukkit keeps only strings and primitive wrappers.
            list.forEach(item -> result.add(String.valueOf(item)));
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new FileConfiguration((Map<String, Object>) map) : null;
    }
}
