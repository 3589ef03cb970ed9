// Stand-in for Forge's config spec (host not available here): values with defaults, ranges,
// validators and comments, loaded from a TOML file (written with the defaults when missing) and
// saved back when a value is set.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Loads the file, keeping the default of every missing or invalid value, and writes it back. */
    public void load(Path path) {
        this.file = path;
        if (Files.exists(path)) {
            Config read = new TomlParser().parse(path, FileNotFoundAction.READ_NOTHING);
            for (ConfigValue<?> v : values) {
                Object raw = read.get(v.path);
                if (raw != null) v.accept(raw);
            }
        }
        save();
    }

    void save() {
        if (file == null) return;
        CommentedConfig out = TomlFormat.newConfig();
        for (ConfigValue<?> v : values) {
            out.set(v.path, v.get());
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            new TomlWriter().write(out, file, WritingMode.REPLACE);
        } catch (Exception e) {
            throw new IllegalStateException("could not write " + file, e);
        }
    }

    public static class Builder {
        private final List<String> context = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;
        private ForgeConfigSpec spec;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            context.add(name);
            // A comment given just before push is dropped here. Forge keeps it as the comment of
            // that section in the file.
            comment = null;
            return this;
        }

        public Builder pop() {
            context.remove(context.size() - 1);
            return this;
        }

        private List<String> path(List<String> name) {
            List<String> p = new ArrayList<>(context);
            p.addAll(name);
            return p;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, path(List.of(name)), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(this, path(List.of(name)), defaultValue, validator));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            // No "Range:" line is added to the value's comment here, unlike Forge, which appends
            // the bounds to it.
            return add(new IntValue(this, path(List.of(name)), defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(this, path(List.of(name)), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path(List.of(name)), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name,
                Supplier<List<? extends T>> defaultValue, Predicate<Object> elementValidator) {
            // A list with any invalid element is rejected whole here, so the default stays. Forge
            // instead removes just the invalid elements.
            return add(new ConfigValue<List<? extends T>>(this, path(name), defaultValue::get,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T instance = consumer.apply(this);
            spec = new ForgeConfigSpec(List.copyOf(values));
            return Pair.of(instance, spec);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder owner;
        final List<String> path;
        private final Supplier<T> defaultValue;
        private final Predicate<Object> validator;
        String comment;
        private T value;
        private boolean set;

        ConfigValue(Builder owner, List<String> path, T defaultValue, Predicate<Object> validator) {
            this(owner, path, () -> defaultValue, validator);
        }

        /** The default is asked for only when first needed, as the host does. */
        ConfigValue(Builder owner, List<String> path, Supplier<T> defaultValue, Predicate<Object> validator) {
            this.owner = owner;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        Object convert(Object raw) {
            return raw;
        }

        @SuppressWarnings("unchecked")
        void accept(Object raw) {
            Object converted = convert(raw);
            // A value that fails conversion or validation is ignored here, which leaves the
            // default or the earlier value. Forge instead clamps an out-of-range number to the
            // nearest bound.
            if (converted != null && validator.test(converted)) set((T) converted);
        }

        @Override
        public T get() {
            return set ? value : defaultValue.get();
        }

        public T getDefault() {
            return defaultValue.get();
        }

        public List<String> getPath() {
            return path;
        }

        public void set(T newValue) {
            this.value = newValue;
            this.set = true;
        }

        public void save() {
            if (owner.spec != null) owner.spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder owner, List<String> path, boolean defaultValue) {
            super(owner, path, defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder owner, List<String> path, int defaultValue, int min, int max) {
            super(owner, path, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() == (int) n.longValue() ? Integer.valueOf((int) n.longValue()) : null;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder owner, List<String> path, long defaultValue, long min, long max) {
            super(owner, path, defaultValue, o -> o instanceof Long l && l >= min && l <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? Long.valueOf(n.longValue()) : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder owner, List<String> path, double defaultValue, double min, double max) {
            super(owner, path, defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? Double.valueOf(n.doubleValue()) : null;
        }
    }
}
