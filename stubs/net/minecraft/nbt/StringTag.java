// Stand-in for Minecraft's string NBT tag (host not available here): one stored string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag m_129297_(String value) {
        return new StringTag(value);
    }

    @Override
    public byte id() {
        return 8;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    /**
     * Gives the bare text, while the real tag quotes it as SNBT.
     */
    @Override
    public String toString() {
        return value;
    }
}
