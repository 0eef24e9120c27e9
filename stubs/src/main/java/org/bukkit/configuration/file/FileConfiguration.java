package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in of the server's API: a plug-in's config.yml, in UTF-8 YAML. A dotted path such as
 * "suggest.command.line1" stands as nested sections.
 */
public class FileConfiguration {
  private final Map<String, Object> defaults = new LinkedHashMap<>();
  private Map<String, Object> values = new LinkedHashMap<>();
  private boolean copyDefaults;

  public class Options {
    /** With true, save() writes every default that the file lacks. */
    public Options copyDefaults(boolean value) {
      copyDefaults = value;
      return this;
    }
  }

  public Options options() {
    return new Options();
  }

  public void addDefault(String path, Object value) {
    defaults.put(path, value);
  }

  /** The value set at the path, else its default, else null. */
  public String getString(String path) {
    Object value = get(path);
    if (value == null) {
      value = defaults.get(path);
    }
    return value == null ? null : value.toString();
  }

  /** Reads the file where it exists. */
  public void load(File file) throws IOException {
    // A missing file leaves the config empty in this stub, unlike Bukkit, where load(File) throws
    // FileNotFoundException.
    if (!file.exists()) {
      return;
    }
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      Map<String, Object> loaded = new Yaml().load(reader);
      if (loaded != null) {
        values = loaded;
      }
    }
  }

  public void save(File file) throws IOException {
    if (copyDefaults) {
      defaults.forEach((path, value) -> {
        if (get(path) == null) {
          set(path, value);
        }
      });
    }
    file.getParentFile().mkdirs();
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      new Yaml(options).dump(values, writer);
    }
  }

  private Object get(String path) {
    Object node = values;
    for (String key : path.split("\\.")) {
      if (!(node instanceof Map)) {
        return null;
      }
      node = ((Map<?, ?>) node).get(key);
    }
    return node;
  }

  @SuppressWarnings("unchecked")
  private void set(String path, Object value) {
    Map<String, Object> section = values;
    String[] keys = path.split("\\.");
    for (int i = 0; i < keys.length - 1; i++) {
      section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
    }
    section.put(keys[keys.length - 1], value);
  }
}
