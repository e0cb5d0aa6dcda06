/*
 * Holds one module's scan state, which a scan thread writes and the console threads read, plus the
 * lines of its output and the path of its log file. Most state fields are volatile, so the console
 * sees each new value without locking. The two output lists are plain LinkedLists that callers
 * fill through the getters. updateProgress rebuilds the progress text from the last total and step
 * values set. writeLogs and writeFinishLines append to the log file, which CommandLineProcess also
 * appends to.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One module of the setup file: its scan's state for the console, and its log file.
 */
public class ModuleDetails {

    private static final Logger logger = LoggerFactory.getLogger(ModuleDetails.class);

    private final String directory;
    private final String appPath;
    private final String logFilePath;
    private volatile String moduleName;
    /**
     * Package-visible and not volatile; it fills the table's INDEX column and can change through
     * setIndex.
     */
    int index;
    /**
     * Starts in progress, so a new module counts as running for isAllModulesComplete until its
     * status is set.
     */
    private volatile ScanStatus scanStatus = ScanStatus.IN_PROGRESS;
    /**
     * Raw digit strings from the progress line; progress keeps its starting text until
     * updateProgress combines them.
     */
    private volatile String totalProgress = "0";
    private volatile String stepProgress = "0";
    private volatile String progress = "0% (step 0%)";
    /**
     * Only the threshold subclass moves this; the base class leaves it at ZERO.
     */
    private volatile ProgressThreshold progressThreshold = ProgressThreshold.ZERO;
    private volatile String durationTime;
    private volatile boolean errors;
    /**
     * Unsynchronized lists, returned as they are by the getters, so callers add to them directly.
     */
    private final List<String> euaLogs = new LinkedList<>();
    private final List<String> fsaLogs = new LinkedList<>();

    public ModuleDetails(String directory, String appPath, String moduleName, String logFilePath, int index) {
        this.directory = directory;
        this.appPath = appPath;
        this.moduleName = moduleName;
        this.logFilePath = logFilePath;
        this.index = index;
    }

    /**
     * Takes the latest total and step progress in for the console. Returns true when the change
     * must be shown at once.
     */
    public boolean updateProgress() {
        // E.g. total "40" and step "75" give "40% (step 75%)". Returning false means a progress
        // line in this class never forces an immediate print.
        progress = totalProgress + "% (step " + stepProgress + "%)";
        return false;
    }

    /**
     * Appends the lines to the module's log file.
     */
    public void writeLogs(List<String> lines) {
        // true opens the file in append mode; the file is created if absent and is closed after
        // each call, including on error.
        try (Writer writer = new FileWriter(logFilePath, true)) {
            for (String line : lines) {
                writer.write(line + System.lineSeparator());
            }
        } catch (IOException e) {
            // A write failure is logged and not rethrown, so callers never see it.
            logger.error("Could not write to the log file {}: {}", logFilePath, e.getMessage());
        }
    }

    public void writeFinishLines() {
        // Three lines: a separator, the trimmed name with folder and status, and the duration.
        // Call this after the status and duration are set, or their current values are written
        // instead.
        writeLogs(List.of("=============================",
                "Module " + moduleName.trim() + " (" + directory + ") finished: " + scanStatus,
                "Duration: " + durationTime));
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public ScanStatus getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(ScanStatus scanStatus) {
        this.scanStatus = scanStatus;
    }

    public String getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(String totalProgress) {
        this.totalProgress = totalProgress;
    }

    public void setStepProgress(String stepProgress) {
        this.stepProgress = stepProgress;
    }

    public String getProgress() {
        return progress;
    }

    public ProgressThreshold getProgressThreshold() {
        return progressThreshold;
    }

    public void setProgressThreshold(ProgressThreshold progressThreshold) {
        this.progressThreshold = progressThreshold;
    }

    public String getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(String durationTime) {
        this.durationTime = durationTime;
    }

    public List<String> getEuaLogs() {
        return euaLogs;
    }

    public List<String> getFsaLogs() {
        return fsaLogs;
    }

    public boolean isErrors() {
        return errors;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }
}
