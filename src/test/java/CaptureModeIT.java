/*
 * Tests the jar's -captureMode option against a product server process, started from the jar on a
 * free local port before each test and destroyed after it. Each case rewrites fsa.config to point
 * at that server, clears the logs folder and scans two modules, billing and other. The assertions
 * read the log file names to see whether billing was scanned under the name new_billing. The first
 * test covers three ways of giving the keys and product; the second covers replace mode and runs
 * where the server gives no usable answer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Capture mode against the product server stand-in, started as the README says.
 */
class CaptureModeIT {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;
    private Process server;
    private int port;
    private List<String> setup;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 makes the system pick a free port, which is released at once so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server is given the port and the products JSON file, resolved against the working
        // directory.
        server = new ProcessBuilder("java", "-cp", Analyzer.JAR, "standin.ProductServerStandIn", String.valueOf(port),
                Paths.get("stubs/standin/products.json").toAbsolutePath().toString()).redirectErrorStream(true).start();
        // Waits for the server's first output line before any test runs.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Two modules with one file each, both with app.jar as AppPath.
        setup = Analyzer.concat(Analyzer.module(dir, 1, "billing", 1, "app.jar"), Analyzer.module(dir, 2, "other", 1, "app.jar"));
    }

    @AfterEach
    void stopServer() {
        server.destroy();
    }

    private Analyzer.Result capture(String mode, String config, String... options) throws Exception {
        Files.createDirectories(dir.resolve("logs"));
        // Clearing makes each case's file list reflect only that run.
        Analyzer.clear(dir.resolve("logs"));
        // The wss.url line points at this test's server; the case's own keys and product follow
        // it.
        Files.writeString(dir.resolve("fsa.config"), "wss.url=http://localhost:" + port + "/agent\n" + config);
        return Analyzer.scan(dir, setup, Analyzer.concat(List.of("-captureMode", mode), List.of(options)).toArray(new String[0]));
    }

    @Test
    void aModuleThatIsAlreadyAProjectIsScannedUnderANewName() throws Exception {
        // Each row holds the config text, then any command-line options. In the second row, the
        // options override the wrong userKey and the product in the file.
        String[][] cases = {
                {"userKey=user-key-1\napiKey=org-token-1\nproductName=shop\n"},
                {"userKey=wrong\napiKey=org-token-1\nproductName=tools\n", "-userKey", "user-key-1", "-productName", "shop"},
                {"userKey=user-key-1\napiKey=wrong\nproductToken=shop-token\n"},
        };
        for (String[] config : cases) {
            // The options are the row after its first element, so the first and third rows pass
            // none.
            capture("new", config[0], Arrays.copyOfRange(config, 1, config.length));
            // Names are compared after Analyzer.files strips the timestamp prefix; only billing
            // gets the new_ name.
            assertEquals(List.of("new_billingLogs.txt", "otherLogs.txt"), Analyzer.files(dir.resolve("logs")), config[0]);
            // The scan command written to the log carries the new project name.
            assertTrue(Analyzer.log(dir.resolve("logs"), "-new_billingLogs.txt").contains("-project new_billing "));
        }
    }

    @Test
    void withoutAnAnswerOrInReplaceModeNoNameChanges() throws Exception {
        // Each row holds the mode, the config text and text expected in the output; an empty
        // expectation matches any output.
        String[][] cases = {
                {"replace", "userKey=user-key-1\napiKey=org-token-1\nproductName=shop\n", ""},
                {"new", "userKey=user-key-1\napiKey=wrong\nproductName=shop\n", "'getAllProducts' failed"},
                {"new", "apiKey=org-token-1\nproductName=shop\n", "'userKey' and/or 'apiKey' are missing"},
                {"new", "userKey=user-key-1\napiKey=org-token-1\nproductName=shop\n", "Connection refused"},
        };
        for (String[] failure : cases) {
            // The last case stops the server so the run meets a refused connection; it must stay
            // last because the server is not restarted.
            if (failure[2].equals("Connection refused")) {
                server.destroy();
                server.waitFor();
            }
            Analyzer.Result result = capture(failure[0], failure[1]);
            assertTrue(result.output().contains(failure[2]), result.output());
            // With no rename, the log files keep the setup names.
            assertEquals(List.of("billingLogs.txt", "otherLogs.txt"), Analyzer.files(dir.resolve("logs")));
        }
    }
}
