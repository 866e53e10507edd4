// Stand-in for Minecraft's net.minecraft.CrashReportDetail (not the real class): a lazily computed crash detail.
package net.minecraft;

import java.util.concurrent.Callable;

@FunctionalInterface
public interface CrashReportDetail<V> extends Callable<V> {
}
