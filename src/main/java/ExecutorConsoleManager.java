/*
 * Keeps one daemon thread that reprints the ConsoleOutput table at a fixed delay, and lets scans
 * force an immediate print that restarts the delay. Every method that touches the task or the
 * finished flag is synchronized on this object, so a timer print, a reset and finish never
 * overlap. execute must run before resetTimer, which cancels the current task. After finish, no
 * further prints happen.
 */
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Prints the status table on a background thread every delaySeconds while the scans run.
 */
public class ExecutorConsoleManager {

    private final ConsoleOutput consoleOutput;
    private final int delaySeconds;
    /**
     * A daemon thread does not keep the JVM running once the main work ends.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "console-status");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> task;
    private boolean finished;

    public ExecutorConsoleManager(ConsoleOutput consoleOutput, int delaySeconds) {
        this.consoleOutput = consoleOutput;
        this.delaySeconds = delaySeconds;
    }

    public synchronized void execute() {
        // The first print comes after delaySeconds, and each later one comes delaySeconds after
        // the previous print ends.
        task = scheduler.scheduleWithFixedDelay(this::print, delaySeconds, delaySeconds, TimeUnit.SECONDS);
    }

    private synchronized void print() {
        if (!finished) {
            consoleOutput.printTable();
        }
    }

    /**
     * Prints the status at once and starts the count again.
     */
    public synchronized void resetTimer() {
        if (!finished) {
            // false leaves a running timer thread uninterrupted.
            task.cancel(false);
            consoleOutput.printTable();
            execute();
        }
    }

    public synchronized void finish() {
        finished = true;
        // With finished set first, a print already waiting on the lock does nothing.
        scheduler.shutdownNow();
    }
}
