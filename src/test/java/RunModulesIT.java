/*
 * Integration tests that launch the built jar as a separate java process in a temporary folder and
 * check its exit code, its console output and the log files it writes. Each test builds its setup
 * file through Analyzer.module; the folders, file counts and AppPath values given there drive the
 * outcome, e.g. a jar that doesn't exist, no files, an empty AppPath or no AppPath line. Log file
 * names are compared after Analyzer.files strips their timestamp prefix. noticeReport finds the
 * single report file whose name starts with xModuleAnalyzerLog_.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs of the jar on a setup file, each started as a user starts it.
 */
class RunModulesIT {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void argumentErrorsEndTheRunWithTheirExitCode() throws Exception {
        // One valid module; the cases below vary only the arguments.
        Analyzer.prepare(dir, Analyzer.module(dir, 1, "good", 1, "app.jar"));
        // The cases are: no -fsaJarPath, a jar that doesn't exist, no -c, no -xModulePath, a
        // display value in the wrong letter case, a log folder that doesn't exist, and a rejected
        // process count and memory value. Each must end with exit code 1.
        String[][] exitOne = {
                {"-c", "fsa.config", "-xModulePath", "setup.txt"},
                {"-fsaJarPath", "missing.jar", "-c", "fsa.config", "-xModulePath", "setup.txt"},
                {"-fsaJarPath", Analyzer.SCANNER, "-xModulePath", "setup.txt"},
                {"-fsaJarPath", Analyzer.SCANNER, "-c", "fsa.config"},
                Analyzer.args("-statusDisplay", "Dynamic"),
                Analyzer.args("-logPath", "nowhere"),
                Analyzer.args("-numProcesses", "9"),
                Analyzer.args("-processMemoryAllocation", "0.5"),
        };
        for (String[] args : exitOne) {
            // The joined arguments name the failing case in the assertion message.
            assertEquals(1, Analyzer.run(dir, args).exitCode(), String.join(" ", args));
        }
        // An unknown -ignoreEuaNotices value does not end with 1; the test expects 56 and the
        // printed exit code -200.
        Analyzer.Result notice = Analyzer.run(dir, Analyzer.args("-ignoreEuaNotices", "some"));
        assertEquals(56, notice.exitCode());
        assertTrue(notice.output().contains("Process finished with exit code -200"));
        // The notice value is matched regardless of letter case here ("InFormational"), and two
        // processes are accepted.
        Analyzer.Result ok = Analyzer.run(dir, Analyzer.args("-logPath", "logs", "-ignoreEuaNotices", "InFormational", "-numProcesses", "2"));
        assertEquals(0, ok.exitCode(), ok.output());
    }

    @Test
    void anUnreadableOrEmptySetupFileEndsWithExitOne() throws Exception {
        // An empty list writes an empty setup.txt.
        Analyzer.Result empty = Analyzer.scan(dir, List.of());
        assertEquals(1, empty.exitCode());
        assertTrue(empty.output().contains("setup file is empty"), empty.output());
        // Pointing -xModulePath at a folder also ends with exit code 1.
        assertEquals(1, Analyzer.run(dir, "-fsaJarPath", Analyzer.SCANNER, "-c", "fsa.config", "-xModulePath", "logs").exitCode());
    }

    @Test
    void logsGoUnderTheDependencyManagerFolderUnlessItCantBeMade() throws Exception {
        // Without -logPath, the logs go to a Whitesource-Logs folder under
        // DependencyManagerFilePath.
        List<String> module = Analyzer.module(dir, 1, "good", 1, "app.jar");
        Analyzer.prepare(dir, Analyzer.concat(List.of("DependencyManagerFilePath=" + dir), module));
        assertEquals(0, Analyzer.run(dir, Analyzer.args()).exitCode());
        assertTrue(Analyzer.log(dir.resolve("Whitesource-Logs"), "-goodLogs.txt").contains("finished: SUCCESS"));

        // A path under folders that don't exist can't be made, so the run ends with 1 and says so.
        Analyzer.prepare(dir, Analyzer.concat(List.of("DependencyManagerFilePath=" + dir.resolve("no/such")), module));
        Analyzer.Result missing = Analyzer.run(dir, Analyzer.args());
        assertEquals(1, missing.exitCode());
        assertTrue(missing.output().contains("Failed to create folder for logs"), missing.output());
    }

    @Test
    void everyModuleIsScannedAndLogged() throws Exception {
        // Seven modules: one with two files, one with a jar that doesn't exist, one with no files,
        // one with an empty AppPath, one with no AppPath line, and two sharing the name dup.
        Analyzer.Result result = Analyzer.scan(dir, Analyzer.concat(
                Analyzer.module(dir, 1, "good", 2, "app.jar"),
                Analyzer.module(dir, 2, "noapp", 1, "missing.jar"),
                Analyzer.module(dir, 3, "empty", 0, "app.jar"),
                Analyzer.module(dir, 4, "blank", 1, ""),
                Analyzer.module(dir, 5, "nokey", 1, null),
                Analyzer.module(dir, 6, "dup", 1, "app.jar"),
                Analyzer.module(dir, 7, "dup", 1, "app.jar")));
        String output = result.output();
        assertEquals(0, result.exitCode(), output);
        assertTrue(output.contains("NOTE: detected invalid or missing entries will not be processed."), output);
        assertTrue(output.contains("dup is duplicated"), output);
        // Status checks read only the text from Summary: on, so rows of the live tables don't
        // count.
        String summary = output.substring(output.indexOf("Summary:"));
        // Each pattern is the name, one or more spaces, the status and a space; the trailing space
        // stops SUCCESS from matching SUCCESS_WITH_ERRORS.
        for (String row : List.of("good +SUCCESS ", "noapp +SUCCESS_WITH_ERRORS ", "empty +FAILURE_WITH_ERRORS ", "blank +FAILURE ")) {
            assertTrue(Pattern.compile(row).matcher(summary).find(), row + " in " + summary);
        }
        // Only the first four sorted names are checked; blank, empty, good and noapp each got a
        // log file.
        assertEquals(List.of("blankLogs.txt", "emptyLogs.txt", "goodLogs.txt", "noappLogs.txt"),
                Analyzer.files(dir.resolve("logs")).subList(0, 4));
        String good = Analyzer.log(dir.resolve("logs"), "-goodLogs.txt");
        // good's log holds both the process exit line and the finish line written by
        // writeFinishLines.
        assertTrue(good.contains("Process finished with exit code SUCCESS (0)") && good.contains("finished: SUCCESS"), good);
        // blank's log asks for its empty AppPath4.
        assertTrue(Analyzer.log(dir.resolve("logs"), "-blankLogs.txt").contains("Please fill the field AppPath4"));
    }

    @Test
    void theConsoleShowsTheStatusWhileTheScansRunAndASummary() throws Exception {
        // good gets 11 files; noapp points at a jar that doesn't exist.
        List<String> setup = Analyzer.concat(Analyzer.module(dir, 1, "good", 11, "app.jar"), Analyzer.module(dir, 2, "noapp", 1, "missing.jar"));
        String threshold = Analyzer.scan(dir, setup).output();
        // The first run passes no display option; a running good row must show 25%.
        assertTrue(Pattern.compile("good +IN_PROGRESS +25%").matcher(threshold).find(), threshold);

        String dynamic = Analyzer.scan(dir, setup, "-statusDisplay", "dynamic", "-runInParallel", "false").output();
        // The live tables lie between the first INDEX header found from position 1 and Summary:.
        String running = dynamic.substring(dynamic.indexOf("INDEX", 1), dynamic.indexOf("Summary:"));
        // The dynamic display shows total and step, e.g. "40% (step 75%)"; while running, the
        // total must be 1 to 99.
        assertTrue(Pattern.compile("good +IN_PROGRESS +[1-9]\\d?% \\(step \\d+%\\)").matcher(running).find(), dynamic);
        String summary = dynamic.substring(dynamic.indexOf("Summary:"));
        assertTrue(Pattern.compile("good +SUCCESS +100% \\(step 100%\\)").matcher(summary).find(), summary);
        // The error line names the folder of the first module's log file, here logs.
        assertTrue(summary.contains("Some scans reported errors; see the module logs in logs"), summary);
        // split with limit -1 keeps trailing pieces, so the piece count minus one is the number of
        // times Summary: appears, which must be one.
        assertEquals(1, dynamic.split("Summary:", -1).length - 1);
    }

    @Test
    void theOptionsAreHandedToEachScan() throws Exception {
        // In the log, -mode 2 shows as -euaMode 2, -productName as -product, -viaDebug yes as true
        // and None as none.
        Analyzer.scan(dir, Analyzer.module(dir, 1, "good", 1, "app.jar"), "-mode", "2", "-productName", "shop",
                "-userKey", "u1", "-apiKey", "k1", "-viaDebug", "yes", "-ignoreEuaNotices", "None");
        String log = Analyzer.log(dir.resolve("logs"), "-goodLogs.txt");
        // Checks the whole argument order handed to the scan, with the paths made absolute.
        assertTrue(log.contains("-project good -c " + dir.resolve("fsa.config") + " -appPath " + dir.resolve("app.jar")
                + " -d " + dir.resolve("good") + " -ignoreEuaNotices none -viaDebug true -euaMode 2 -product shop -userKey u1 -apiKey k1"), log);
    }

    @Test
    void eachScanGetsItsShareOfMemory() throws Exception {
        List<String> setup = Analyzer.module(dir, 1, "good", 1, "app.jar");
        // Each case holds an option, its value and the expected heap in MB: 1.5 gives 1536 (1.5 ×
        // 1024), EuaMaxTotalMemAlloc 12 also gives 1536, and MAXIMIZE gives 3072.
        String[][] cases = {{"-processMemoryAllocation", "1.5", "1536"}, {"-EuaMaxTotalMemAlloc", "12", "1536"},
                {"-EuaMaxTotalMemAlloc", "MAXIMIZE", "3072"}};
        for (String[] option : cases) {
            Analyzer.scan(dir, setup, option[0], option[1]);
            assertTrue(Analyzer.log(dir.resolve("logs"), "-goodLogs.txt").contains("Maximum heap: " + option[2] + " MB"), option[1]);
            // Clearing leaves one goodLogs file for log() to find in the next case.
            Analyzer.clear(dir.resolve("logs"));
        }
    }

    @Test
    void memoryValuesThatDontMatchOrAreTooLowEndWith200() throws Exception {
        Analyzer.prepare(dir, Analyzer.module(dir, 1, "good", 1, "app.jar"));
        // Both memory options with values that don't agree end the run with 56.
        Analyzer.Result mismatch = Analyzer.run(dir, Analyzer.args("-logPath", "logs", "-processMemoryAllocation", "2", "-EuaMaxTotalMemAlloc", "10"));
        assertEquals(56, mismatch.exitCode());
        assertTrue(mismatch.output().contains("are not correspond"), mismatch.output());
        // A total of 4 is rejected as too low, also with 56.
        Analyzer.Result low = Analyzer.run(dir, Analyzer.args("-logPath", "logs", "-EuaMaxTotalMemAlloc", "4"));
        assertEquals(56, low.exitCode());
        assertTrue(low.output().contains("EuaMaxTotalMemAlloc is to low"), low.output());
    }

    @Test
    void noticeCodesAreReportedWithExitMinus100() throws Exception {
        // noapp's jar that doesn't exist makes its scan report [EUA201], and none keeps every
        // notice.
        Analyzer.Result result = Analyzer.scan(dir, Analyzer.concat(Analyzer.module(dir, 1, "good", 1, "app.jar"),
                Analyzer.module(dir, 2, "noapp", 1, "missing.jar")), "-ignoreEuaNotices", "none");
        String output = result.output();
        assertEquals(156, result.exitCode(), output);
        assertTrue(output.contains("All non [EUA000] return code:"), output);
        assertTrue(output.contains("MODULE(2): noapp, [EUA201]  application file not found: " + dir.resolve("missing.jar")), output);
        assertTrue(output.contains("Process finished with exit code [-100] EUA NOTICE"), output);
        // The notice is also written to noapp's own log.
        assertTrue(Analyzer.log(dir.resolve("logs"), "-noappLogs.txt").contains("[EUA201]"));
        // It is also written to a separate report file that opens with the same heading.
        String report = noticeReport();
        assertTrue(report.startsWith("All non [EUA000] return code:") && report.contains("noapp, [EUA201]"), report);
    }

    @Test
    void noticesOfASingleScanGoToTheConsoleOnlyAndAllIgnoresThem() throws Exception {
        // With one module, the notice is printed to the console, and no report file is written
        // beside its log.
        Analyzer.Result single = Analyzer.scan(dir, Analyzer.module(dir, 1, "noapp", 1, "missing.jar"), "-ignoreEuaNotices", "informational");
        assertEquals(156, single.exitCode());
        assertTrue(single.output().contains("MODULE(1), noapp, [EUA201]"), single.output());
        assertEquals(List.of("noappLogs.txt"), Analyzer.files(dir.resolve("logs")));

        Analyzer.clear(dir.resolve("logs"));
        // Without -ignoreEuaNotices, the same two modules end with 0, no notice list is printed
        // and no report file is written.
        Analyzer.Result all = Analyzer.scan(dir, Analyzer.concat(Analyzer.module(dir, 1, "good", 1, "app.jar"),
                Analyzer.module(dir, 2, "noapp", 1, "missing.jar")));
        assertEquals(0, all.exitCode());
        assertFalse(all.output().contains("All non [EUA000] return code:"), all.output());
        assertEquals(List.of("goodLogs.txt", "noappLogs.txt"), Analyzer.files(dir.resolve("logs")));
    }

    @Test
    void modulesThatDidNotCompleteAreListed() throws Exception {
        // empty (no files) and blank (empty AppPath) don't complete; good does.
        Analyzer.Result result = Analyzer.scan(dir, Analyzer.concat(Analyzer.module(dir, 1, "good", 1, "app.jar"),
                Analyzer.module(dir, 2, "empty", 0, "app.jar"), Analyzer.module(dir, 3, "blank", 1, "")));
        String output = result.output();
        // The list is read from its heading on, so good must not appear after that point.
        String list = output.substring(output.indexOf("The processing of the following modules did not complete:"));
        assertTrue(list.contains("MODULE(2), empty") && list.contains("MODULE(3), blank") && !list.contains("good"), output);
        // The same list opens the report file.
        String report = noticeReport();
        assertTrue(report.startsWith("The processing of the following modules did not complete:")
                && report.contains("MODULE(2), empty") && report.contains("MODULE(3), blank"), report);
    }

    private String noticeReport() throws Exception {
        // Names are compared after the timestamp prefix is stripped; exactly one report file must
        // exist.
        List<String> reports = Analyzer.files(dir.resolve("logs")).stream().filter(name -> name.startsWith("xModuleAnalyzerLog_")).toList();
        assertEquals(1, reports.size(), reports.toString());
        return Files.readString(dir.resolve("logs").resolve(reports.get(0)));
    }
}
