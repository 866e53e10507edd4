// Stand-in for Minecraft's net.minecraft.CrashReport (not the real class): only what dev.mc3 calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a crash's title, cause and categories, and renders them as plain text.
 */
public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    private CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /**
     * Unlike Minecraft, a CompletionException is not unwrapped first.
     */
    public static CrashReport forThrowable(Throwable exception, String title) {
        return exception instanceof ReportedException reported ? reported.getReport() : new CrashReport(title, exception);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }

    public String getFriendlyReport() {
        StringBuilder out = new StringBuilder("---- Crash Report ----\nDescription: ").append(title).append("\n\n")
                .append(exception).append('\n');
        details.forEach(category -> category.appendTo(out));
        return out.toString();
    }
}
