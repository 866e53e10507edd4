// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (not the real class): only what dev.mc3 and the
// stand-ins call.
package net.minecraft.util;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing each constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] constants = values.get();
        return Codec.STRING.comapFlatMap(name -> {
            for (E constant : constants) {
                if (constant.getSerializedName().equals(name)) return DataResult.success(constant);
            }
            return DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
