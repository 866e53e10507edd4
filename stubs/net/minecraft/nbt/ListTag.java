// Stand-in for Minecraft's net.minecraft.nbt.ListTag (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    private ListTag(List<Tag> list) {
        this.list = list;
    }

    static ListTag read(DataInput in, NbtAccounter accounter, int depth) throws IOException {
        accounter.checkDepth(depth);
        accounter.accountBytes(36);
        byte elementId = in.readByte();
        int length = in.readInt();
        if (elementId == TAG_END && length > 0) throw new IOException("Missing type on ListTag");
        accounter.accountBytes(4L * length);
        List<Tag> list = new ArrayList<>(Math.min(length, 4096));
        for (int i = 0; i < length; i++) {
            list.add(Tag.readPayload(elementId, in, accounter, depth + 1));
        }
        return new ListTag(list);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte elementId = list.isEmpty() ? TAG_END : list.get(0).getId();
        for (Tag tag : list) {
            // Throws on mixed element types, whereas the game's ListTag allows mixed lists and
            // writes them by wrapping each element in a compound under an empty key.
            if (tag.getId() != elementId) {
                throw new IOException("ListTag mixes element types " + elementId + " and " + tag.getId());
            }
        }
        out.writeByte(elementId);
        out.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(out);
        }
    }

    @Override
    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        list.forEach(tag -> copied.add(tag.copy()));
        return new ListTag(copied);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound
                ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag tag && list.equals(tag.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
