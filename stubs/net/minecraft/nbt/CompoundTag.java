// Stand-in for Minecraft's compound NBT tag (host not available here): named values that are
// stored, read back with defaults, copied, and written to or read from disk.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, while the real tag's map keeps no order.
     */
    private final Map<String, Tag> values = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag) {
        return values.put(key, tag);
    }

    public void m_128356_(String key, long value) {
        values.put(key, new ValueTag((byte) 4, value));
    }

    public void m_128405_(String key, int value) {
        values.put(key, new ValueTag((byte) 3, value));
    }

    public void m_128347_(String key, double value) {
        values.put(key, new ValueTag((byte) 6, value));
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, new ValueTag((byte) 1, value));
    }

    public void m_128359_(String key, String value) {
        values.put(key, StringTag.m_129297_(value));
    }

    /**
     * Stores the id as its text in a string tag, which m_128403_ and m_128342_ here expect, while
     * the real tag stores it as four ints.
     */
    public void m_128362_(String key, UUID id) {
        m_128359_(key, id.toString());
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof StringTag s && s.value.matches("[0-9a-fA-F-]{36}");
    }

    public UUID m_128342_(String key) {
        return UUID.fromString(m_128461_(key));
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public long m_128454_(String key) {
        // A double gives 0 here, while the real tag converts any number and truncates a double.
        return values.get(key) instanceof ValueTag v && v.type != 6 ? v.asLong() : 0L;
    }

    public int m_128451_(String key) {
        return (int) m_128454_(key);
    }

    public double m_128459_(String key) {
        return values.get(key) instanceof ValueTag v ? ((Number) (v.type == 1 ? v.asLong() : v.value)).doubleValue() : 0.0;
    }

    public boolean m_128471_(String key) {
        return m_128454_(key) != 0;
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof StringTag s ? s.value : "";
    }

    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: an empty list unless the key holds a list of the given element type (or an empty one). */
    public ListTag m_128437_(String key, int type) {
        if (values.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
        return new ListTag();
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    public Set<String> m_128431_() {
        return values.keySet();
    }

    public boolean m_128456_() {
        return values.isEmpty();
    }

    @Override
    public byte id() {
        return 10;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes an entry count first, while real NBT ends a compound with a zero byte instead, so
        // the two layouts do not match.
        out.writeInt(values.size());
        for (Map.Entry<String, Tag> e : values.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
    }

    static CompoundTag readBody(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte type = in.readByte();
            String key = in.readUTF();
            tag.values.put(key, Tag.read(type, in));
        }
        return tag;
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return readBody(in);
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c)) return false;
        if (!c.values.keySet().equals(values.keySet())) return false;
        for (String k : values.keySet()) {
            Tag a = values.get(k), b = c.values.get(k);
            if (a instanceof ValueTag va && b instanceof ValueTag vb) {
                if (!Objects.equals(va.value, vb.value)) return false;
            } else if (!a.equals(b) && !String.valueOf(a).equals(String.valueOf(b))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
