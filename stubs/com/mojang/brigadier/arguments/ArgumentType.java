// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType (not the real class): only what dev.mc3 calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
