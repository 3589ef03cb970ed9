// Stand-in for Minecraft's per-world data storage (host not available here): loads each saved
// data from <world>/data/<name>.dat on first use and writes the dirty ones at save.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** computeIfAbsent: the cached data, else the file read back, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        Path file = folder.resolve(name + ".dat");
        T data;
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                data = load.apply(CompoundTag.read(in).m_128469_("data"));
            } catch (IOException e) {
                // An unreadable file throws here. The game logs the error and creates new data
                // instead.
                throw new UncheckedIOException(e);
            }
        } else {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    /** save: writes every dirty data file. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().m_77764_()) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(folder);
                try (DataOutputStream out = new DataOutputStream(
                        new GZIPOutputStream(Files.newOutputStream(folder.resolve(e.getKey() + ".dat"))))) {
                    root.write(out);
                }
            } catch (IOException ex) {
                // A failed write throws here. The game logs the error and carries on.
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
