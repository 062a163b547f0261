package net.minecraftforge.common;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Forge's config spec: values defined under push/pop paths, filled from a TOML file. */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Takes each value the file holds; an absent key keeps its default. */
    public void load(Config file) {
        for (ConfigValue<?> v : values) {
            // Takes file values as they are, while Forge corrects an entry of the wrong type back
            // to its default.
            if (file.contains(v.path)) v.value = file.get(v.path);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            // Drops the text, while Forge keeps it for the next defined value and writes it into
            // the file.
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            ConfigValue<T> v = new ConfigValue<>(p, defaultValue);
            values.add(v);
            return v;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private volatile Object value;

        private ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.value = defaultValue;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            return (T) value;
        }
    }
}
