// Stand-in for Minecraft's net.minecraft.ReportedException (not the real class): only what dev.mc3 calls.
package net.minecraft;

public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.getTitle(), report.getException());
        this.report = report;
    }

    public CrashReport getReport() {
        return report;
    }

    /** The whole report, so its details reach the log. */
    @Override
    public String getMessage() {
        return report.getFriendlyReport();
    }
}
