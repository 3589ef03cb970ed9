// Stand-in for Minecraft's numeric NBT tags (host not available here): one boolean, int, long or double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

final class ValueTag implements Tag {
    final byte type;
    final Object value;

    ValueTag(byte type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public byte id() {
        return type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (type) {
            // A boolean is kept as a Boolean here, while the real game stores it as a byte tag.
            case 1 -> out.writeBoolean((Boolean) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            default -> out.writeDouble((Double) value);
        }
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    long asLong() {
        return value instanceof Boolean b ? (b ? 1 : 0) : ((Number) value).longValue();
    }
}
