// Stand-in for Minecraft's list NBT tag (host not available here): an ordered list of tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    /**
     * Takes a tag of any type, while the real list refuses one that differs from its elements'
     * type.
     */
    public boolean add(Tag tag) {
        return items.add(tag);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** getCompound: an empty compound when the index holds none. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getString: "" when the index holds no string. */
    public String m_128778_(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof StringTag s ? s.value : "";
    }

    byte elementType() {
        return items.isEmpty() ? 0 : items.get(0).id();
    }

    @Override
    public byte id() {
        return 9;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes a type byte before each element, while the real format writes one for the whole
        // list.
        out.writeInt(items.size());
        for (Tag t : items) {
            out.writeByte(t.id());
            t.write(out);
        }
    }

    static ListTag readBody(DataInput in) throws IOException {
        ListTag list = new ListTag();
        int n = in.readInt();
        for (int i = 0; i < n; i++) list.add(Tag.read(in.readByte(), in));
        return list;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.m_6426_());
        return copy;
    }
}
