// Stand-in for Fabric Loader's game class loader (not the real loader): defines game and mod classes itself, passing
// their bytes through the Mixin transformer; the JDK, the libraries and this package stay with the parent.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used as the JVM's system class loader ({@code -Djava.system.class.loader=net.fabricmc.loader.impl.launch.KnotClassLoader}),
 * so the launcher and the tests load every game and mod class through it. Mixin is set up on the first such class.
 */
public final class KnotClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "com.llamalad7.", "org.objectweb.asm.",
            "com.google.", "it.unimi.", "org.slf4j.", "io.netty.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.maven.", "org.jetbrains.", "org.jspecify.", "org.intellij.", "net.fabricmc.loader.impl.launch."
    };

    public KnotClassLoader(ClassLoader parent) {
        super(parent);
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                Knot.boot(this);
                byte[] bytes = Knot.transform(name, readClassBytes(name));
                if (bytes == null) throw new ClassNotFoundException(name);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Raw bytes of a class from the class path, or null when it has none. */
    byte[] readClassBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

}
