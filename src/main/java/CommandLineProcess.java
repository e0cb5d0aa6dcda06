/*
 * Runs one scan as a child process in the given folder and reads its merged output line by line
 * until the stream ends. Each line is appended to the log file and put in the module's EUA list or
 * its FSA list. It is also checked for an error marker and for a progress line. A progress line
 * updates the module's state and, when updateProgress reports a change, makes the shared
 * ExecutorConsoleManager print the table at once. isErrorInProcess only reflects the scan after
 * executeProcess has returned, since the exit code starts at -1.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one module's scan as a child process in the module's folder, and sorts its output.
 */
public class CommandLineProcess {

    /**
     * Matches text such as "Total progress: 40%, step progress: 75%"; group 1 holds the total and
     * group 2 the step, digits only.
     */
    private static final Pattern PROGRESS = Pattern.compile("Total progress: (\\d+)%, step progress: (\\d+)%");

    private final String directory;
    private final String[] args;
    private final File logFile;
    private final ModuleDetails moduleDetails;
    private final ExecutorConsoleManager executorConsoleManager;
    /**
     * Stays -1 unless waitFor returns, so an interrupted run counts as an error in
     * isErrorInProcess.
     */
    private int exitCode = -1;

    public CommandLineProcess(String directory, String[] args, File logFile, ModuleDetails moduleDetails,
                              ExecutorConsoleManager executorConsoleManager) {
        this.directory = directory;
        this.args = args;
        this.logFile = logFile;
        this.moduleDetails = moduleDetails;
        this.executorConsoleManager = executorConsoleManager;
    }

    /**
     * Reads the process's merged output until it ends: every line goes to the log file, lines
     * holding "[EUA" to the module's EUA lines and the others to its scanner lines.
     */
    public void executeProcess() throws IOException {
        // args[0] is the program and the rest its arguments. Merging stderr into stdout lets one
        // reader drain all output, so the child cannot stall on an unread error pipe.
        Process process = new ProcessBuilder(args).directory(new File(directory)).redirectErrorStream(true).start();
        // The log file is opened in append mode, so text already in it is kept.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
             Writer writer = new FileWriter(logFile, true)) {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line + System.lineSeparator());
                // Flushing each line keeps the log current while the scan is still running.
                writer.flush();
                // Each line goes to exactly one list: a line holding "[EUA" goes only to the EUA
                // list, and any other line goes only to the FSA list.
                if (line.contains("[EUA")) {
                    moduleDetails.getEuaLogs().add(line);
                } else {
                    moduleDetails.getFsaLogs().add(line);
                }
                // One "[ERROR]" line sets the flag, and nothing here clears it again.
                if (line.contains("[ERROR]")) {
                    moduleDetails.setErrors(true);
                }
                Matcher matcher = PROGRESS.matcher(line);
                // find, not matches, so the progress text may sit inside a longer line.
                if (matcher.find()) {
                    moduleDetails.setTotalProgress(matcher.group(1));
                    moduleDetails.setStepProgress(matcher.group(2));
                    // The base class always returns false here. The threshold subclass returns
                    // true when a step is crossed, e.g. a total of 30 after 20 moves ZERO to
                    // TWENTY_FIVE.
                    if (moduleDetails.updateProgress()) {
                        executorConsoleManager.resetTimer();
                    }
                }
            }
            // Reached only after the output stream ends; waitFor then collects the exit code.
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            // On interrupt the child is killed, exitCode stays -1, and the interrupt flag is set
            // again for the caller.
            process.destroy();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any non-zero code counts, including the -1 left when the wait did not finish.
     */
    public boolean isErrorInProcess() {
        return exitCode != 0;
    }
}
