/*
 * Builds the run's status table and prints it to standard output: a header row, then one row per
 * module with its index, name, status, progress and duration. The module collection is shared with
 * the scanning code, which changes each module's fields while printTable reads them. printTable is
 * synchronized, so prints from the timer thread and from scans don't interleave. firstTablePrint
 * prints any error text before the first table, and printSummary prints the closing table and
 * total time once.
 */
import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The status table of the run on the console (-statusDisplay dynamic): each module's total and
 * step progress.
 */
public class ConsoleOutput {

    /** The header of the name column; ViaMultiModule pads it to the longest module name. */
    public static String PROJECT = "PROJECT";
    /**
     * Index left-justified in 6 columns, name as given (its padding comes from the caller), status
     * in 20, progress in 16, then the duration.
     */
    private static final String ROW = "%-6s %s  %-20s %-16s %s%n";

    private final Collection<ModuleDetails> modules;
    private final String error;
    /**
     * Taken when the object is built, so elapsed time counts from creation, not from the first
     * print.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Volatile, so a value set on one thread is seen by the thread that prints the summary.
     */
    private volatile boolean errorLine;
    private final AtomicBoolean summaryPrinted = new AtomicBoolean();

    public ConsoleOutput(Collection<ModuleDetails> modules, String error) {
        this.modules = modules;
        this.error = error;
    }

    public void firstTablePrint() {
        // The error text is printed as is, with no added line break, and only when it is
        // non-empty.
        if (!error.isEmpty()) {
            System.out.print(error);
        }
        printTable();
    }

    public synchronized void printTable() {
        // The whole table is built first and printed in one call, so its rows stay together on the
        // console.
        StringBuilder table = new StringBuilder(System.lineSeparator());
        table.append(String.format(ROW, "INDEX", PROJECT, "STATUS", "PROGRESS", "DURATION"));
        for (ModuleDetails module : modules) {
            // A running module shows the run's overall elapsed time, not its own; a finished
            // module shows the duration stored on it.
            boolean running = module.getScanStatus() == ScanStatus.IN_PROGRESS;
            table.append(String.format(ROW, module.index, module.getModuleName(), module.getScanStatus(),
                    getProgress(module), running ? getElapsedRunningTime() : module.getDurationTime()));
        }
        System.out.print(table);
        System.out.flush();
    }

    /**
     * The threshold display overrides this to show a step such as 25% instead of the full progress
     * text.
     */
    protected String getProgress(ModuleDetails module) {
        return module.getProgress();
    }

    /**
     * The time since the run started, as HH:mm:ss.
     */
    public String getElapsedRunningTime() {
        // Counts whole seconds since start, e.g. 3725 s gives 3725/3600=1, 3725/60%60=2 and
        // 3725%60=5, printed as 01:02:05.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public boolean isAllModulesComplete() {
        // Also true for an empty collection, since noneMatch then finds nothing.
        return modules.stream().noneMatch(module -> module.getScanStatus() == ScanStatus.IN_PROGRESS);
    }

    /**
     * Prints the final table once, even when two scans end together.
     */
    public void printSummary() {
        // getAndSet lets exactly one caller see false; every later call returns here.
        if (summaryPrinted.getAndSet(true)) {
            return;
        }
        System.out.println(System.lineSeparator() + "Summary:");
        printTable();
        System.out.println("Total time: " + getElapsedRunningTime());
        // The folder comes from the first module's log path, so this needs at least one module.
        if (errorLine) {
            System.out.println("Some scans reported errors; see the module logs in "
                    + new File(modules.iterator().next().getLogFilePath()).getParent());
        }
    }

    public void setErrorLine(boolean errorLine) {
        this.errorLine = errorLine;
    }
}
