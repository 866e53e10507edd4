// Stand-in for Minecraft's net.minecraft.CrashReportCategory (not the real class): only what dev.mc3 calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    public CrashReportCategory setDetail(String name, CrashReportDetail<String> detail) {
        try {
            return setDetail(name, (Object) detail.call());
        } catch (Throwable failure) {
            entries.put(name, "~~ERROR~~ " + failure);
            return this;
        }
    }

    public CrashReportCategory setDetail(String name, Object value) {
        // A null value is stored as "null" in this stub, whereas Minecraft records it as
        // "~~NULL~~".
        entries.put(name, String.valueOf(value));
        return this;
    }

    void appendTo(StringBuilder out) {
        out.append("-- ").append(title).append(" --\nDetails:\n");
        entries.forEach((name, value) -> out.append('\t').append(name).append(": ").append(value).append('\n'));
    }
}
