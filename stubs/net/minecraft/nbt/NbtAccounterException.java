// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException (not the real class): thrown past an NBT quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
