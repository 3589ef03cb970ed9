// Stand-in for Minecraft's NBT tag (host not available here): the common type of stored values,
// written to and read from a DataOutput so saved data survives a restart.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte id();

    void write(DataOutput out) throws IOException;

    Tag m_6426_();

    static Tag read(byte id, DataInput in) throws IOException {
        return switch (id) {
            case 1 -> new ValueTag((byte) 1, in.readBoolean());
            case 3 -> new ValueTag((byte) 3, in.readInt());
            case 4 -> new ValueTag((byte) 4, in.readLong());
            case 6 -> new ValueTag((byte) 6, in.readDouble());
            case 8 -> StringTag.m_129297_(in.readUTF());
            case 9 -> ListTag.readBody(in);
            case 10 -> CompoundTag.readBody(in);
            // Byte, short, float and array tags throw here, unlike Minecraft.
            default -> throw new IOException("unknown tag type " + id);
        };
    }
}
