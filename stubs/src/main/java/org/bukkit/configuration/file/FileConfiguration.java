// Stand-in for the Paper server API: a configuration kept in a YAML file; with copyDefaults set,
// saving first copies every default that is missing into it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public FileConfiguration(Map<String, Object> values) {
        super(values);
    }

    public Options options() {
        return options;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            copyMissing(defaults.getValues(true), values);
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), new Yaml(dumper).dump(values), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object existing = to.get(entry.getKey());
            if (existing == null) {
                to.put(entry.getKey(), entry.getValue() instanceof Map<?, ?> map ? new LinkedHashMap<>((Map<String, Object>) map) : entry.getValue());
            } else if (existing instanceof Map<?, ?> target && entry.getValue() instanceof Map<?, ?> source) {
                copyMissing((Map<String, Object>) source, (Map<String, Object>) target);
            }
        }
    }

    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            this.copyDefaults = value;
            return this;
        }
    }
}
